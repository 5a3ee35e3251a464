/*
 * Draws an animated power toggle in Compose: a pill track with a knob that slides between off, a
 * centred busy position and on, and reports taps through a callback. The main composable derives
 * colours and animation targets from its boolean inputs. One Animatable for the knob position is
 * read by the label layout, the flash ring and the knob offset, so all three stay aligned. An
 * optional cached halo and an expanding flash ring are layered behind the capsule. When busy and
 * not connected, shimmer, breathing and spin values come from one infinite transition held in
 * BusyFx. A second overload adapts boolean onChange callers, and private helpers build the blurred
 * pill outline used by the halo.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.layout
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.LocalLiteGraphics
import pro.zenridor.bag.design.splash.blurredPath
import pro.zenridor.bag.design.splash.picture
import pro.zenridor.bag.l10n.tr

/**
 * Power toggle: a pill-shaped track with a sliding knob.
 *
 * `waiting` / `warn` switch the accent to the warn colour; while `busy`
 * the knob rests in the middle, the track shimmers and a gradient ring
 * spins around the knob. Glow = ambient halo behind the capsule.
 */
@Composable
fun PowerSwitch(
    connected: Boolean,
    busy: Boolean,
    waiting: Boolean,
    warn: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val w = 236.dp
    val h = 108.dp
    val pad = 8.dp
    // The knob diameter is the track height minus the padding on both sides: 108 - 2 * 8 = 92dp.
    val knob = h - pad * 2
    val accent = if (waiting || warn) BagColors.warn else BagColors.brand
    // Waiting lights the track as if connected, so the track, border, label and icon take their
    // lit colours before the connection is up.
    val lit = connected || waiting
    val idle = BagColors.idle
    val haptic = LocalHapticFeedback.current
    val lite = LocalLiteGraphics.current
    val day = !BagColors.dark

    // In day mode with no waiting or warn state, the on-gradient uses fixed green stops instead of
    // the accent; otherwise its second stop is the accent darkened 28% toward black.
    val onA = if (day && !waiting && !warn) Color(0xFF3CC47F) else accent
    val onB = if (day && !waiting && !warn) Color(0xFF2BAA6B) else lerp(accent, Color.Black, 0.28f)
    val offA = if (day) Color(0xFFF2F4F7) else idle
    val offB = if (day) Color(0xFFE4E7EB) else lerp(idle, Color.Black, 0.35f)
    // Both gradient stops animate separately over 300 ms, so the horizontal track gradient changes
    // smoothly between the on and off palettes.
    val trackA = animateColorAsState(if (lit) onA else offA, tween(300, easing = BagMotion.move))
    val trackB = animateColorAsState(if (lit) onB else offB, tween(300, easing = BagMotion.move))
    // Connected is checked before waiting, so full glow wins when both are true; waiting alone
    // gives a 0.65 halo, and anything else fades it out over 400 ms.
    val glow = animateFloatAsState(
        when {
            connected -> 1f
            waiting -> 0.65f
            else -> 0f
        },
        tween(400, easing = BagMotion.enter),
    )
    val iconTint = animateColorAsState(
        if (lit) accent else BagColors.hint,
        tween(220, easing = BagMotion.move),
    )

    // knob x: -1 = off, 0 = busy/center, +1 = connected.
    val knobX = remember { Animatable(if (connected) 1f else -1f) }
    // Connected outranks busy, so a busy flag that is still set after connecting does not hold the
    // knob in the centre.
    val target = when {
        connected -> 1f
        busy -> 0f
        else -> -1f
    }
    // The effect restarts whenever the target changes, which cancels any running slide; Animatable
    // continues from its current value and velocity, so mid-flight reversals stay smooth.
    LaunchedEffect(target) { knobX.animateTo(target, spring(dampingRatio = 0.78f, stiffness = 380f)) }

    // Connected flash: confirm haptic, then an expanding ring and a knob bounce.
    val burst = remember { Animatable(0f) }
    val bounce = remember { Animatable(1f) }
    // The effect is keyed on connected and also runs on first composition, so a switch that is
    // shown already connected plays the haptic and flash once.
    LaunchedEffect(connected) {
        // Snapping back on disconnect means a later connect always starts the ring from nothing
        // and the icon from full size.
        if (!connected) {
            burst.snapTo(0f)
            bounce.snapTo(1f)
            return@LaunchedEffect
        }
        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
        // If connected turns false within these 200 ms, the effect is cancelled and the visual
        // flash never plays.
        delay(200)
        burst.snapTo(0f)
        bounce.snapTo(0.9f)
        // coroutineScope keeps the effect alive until both animations finish; the ring and the
        // icon bounce run in parallel.
        coroutineScope {
            launch { burst.animateTo(1f, tween(400)) }
            launch { bounce.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 300f)) }
        }
    }

    // While busy: a shimmer sweeps the track, the knob breathes and a ring
    // spins around it.
    val fx = if (busy && !connected) rememberBusyFx() else null

    // The same interaction source feeds clickable, the pressed state below and focusRing, so press
    // and focus feedback come from one stream of events.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A press shrinks the whole widget, halo included, to 95% with a bouncy spring.
    val pressScale = animateFloatAsState(
        if (pressed) 0.95f else 1f,
        spring(dampingRatio = 0.5f, stiffness = 1500f),
    )

    // A corner radius of half the height makes both ends of the capsule semicircular.
    val shape = RoundedCornerShape(h / 2)
    // The outer box is 40dp wider and taller than the capsule, which gives the glow and flash
    // layers 20dp of room on each side.
    Box(
        modifier = modifier
            .size(w + 40.dp, h + 40.dp)
            .graphicsLayer { scaleX = pressScale.value; scaleY = pressScale.value }
            .semantics {
                role = Role.Switch
                // localized content description
                contentDescription = when {
                    // Busy is checked first, so its description wins even when connected is also
                    // true.
                    busy -> tr("Отменить подключение")
                    connected -> tr("Отключить")
                    else -> tr("Подключить")
                }
            }
            .handCursor()
            .clickable(
                interactionSource = source,
                indication = null,
            ) {
                // Only a tap from the idle state (neither connected nor busy) gives the ToggleOn
                // haptic; every other tap gives ToggleOff.
                haptic.performHapticFeedback(
                    if (!connected && !busy) HapticFeedbackType.ToggleOn else HapticFeedbackType.ToggleOff,
                )
                onTap()
            },
        contentAlignment = Alignment.Center,
    ) {
        // Ambient outer glow, drawn from a cached blurred bitmap.
        if (!lite) {
            // glow.value is read only inside onDrawBehind, so the glow fade redraws the cached
            // bitmap at a new alpha instead of repainting the blurred paths.
            Box(modifier = Modifier.matchParentSizeCompat().drawWithCache {
                val tw = w.toPx()
                val th = h.toPx()
                // pad the backing so the blur has room and the tile never clips
                val margin = 64.dp.toPx()
                // The bitmap is the layer size plus a margin on every side; drawing it at
                // (-margin, -margin) puts its centre back on the layer centre.
                val halo = picture(
                    Size(size.width + margin * 2, size.height + margin * 2),
                ) { drawPowerPill(day, accent, tw, th) }
                onDrawBehind {
                    val g = glow.value
                    // Below 1% alpha the halo is skipped entirely.
                    if (g <= 0.01f) return@onDrawBehind
                    drawImage(halo, topLeft = Offset(-margin, -margin), alpha = g)
                }
            })
        }

        // Connected flash: a ring expanding from the knob and fading out.
        if (!lite) {
            Box(modifier = Modifier.matchParentSizeCompat().drawBehind {
                val b = burst.value
                // The ring is drawn only while burst is strictly between 0 and 1, so nothing shows
                // at rest or after the animation ends.
                if (b <= 0f || b >= 1f) return@drawBehind
                // Knob travel across the track: 236 - 16 - 92 = 128dp, the same formula the knob
                // offset uses.
                val travel = (w - pad * 2 - knob).toPx()
                // The capsule is centred in this larger layer, so its left edge is center.x - w/2;
                // adding pad and half the knob gives the knob centre at knobX = -1, and knobX = +1
                // adds the full 128dp.
                val cx = center.x - w.toPx() / 2 + pad.toPx() + knob.toPx() / 2 +
                    travel * (knobX.value + 1f) / 2f
                // The radius grows from 46dp at b = 0 toward 46 * 2.6 ≈ 120dp at b = 1, while the
                // alpha and stroke width shrink linearly to zero (the stroke keeps a 1px floor).
                val r = knob.toPx() / 2 * (1f + 1.6f * b)
                drawCircle(
                    color = accent.copy(alpha = 0.7f * (1f - b)),
                    radius = r,
                    center = Offset(cx, center.y),
                    style = Stroke(width = 3.5.dp.toPx() * (1f - b) + 1f),
                )
            })
        }

        // The capsule itself — track gradient, busy shimmer, border.
        Box(
            modifier = Modifier
                .size(w, h)
                .then(
                    if (lite) {
                        // Lite graphics drop the shadow, along with the halo and flash layers
                        // above.
                        Modifier
                    } else if (day) {
                        Modifier.shadow(
                            10.dp,
                            shape,
                            clip = false,
                            ambientColor = Color.Black.copy(alpha = 0.25f),
                            spotColor = Color.Black.copy(alpha = 0.25f),
                        )
                    } else {
                        Modifier.shadow(16.dp, shape, clip = false, ambientColor = Color.Black, spotColor = Color.Black)
                    },
                )
                .clip(shape)
                .focusRing(source, shape)
                .drawBehind {
                    // The base gradient comes first; the busy shimmer is painted over it.
                    drawRect(brush = Brush.horizontalGradient(listOf(trackA.value, trackB.value)))
                    // while busy a soft highlight sweeps across the track
                    if (fx != null) {
                        // sweep runs from -0.4 to 1.4 and the band reaches 25% of the width on
                        // each side, so at -0.4 it spans -0.65 to -0.15 widths and starts and ends
                        // fully off the track.
                        val x = size.width * fx.sweep.value
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(Color.Transparent, Color.White.copy(alpha = 0.16f), Color.Transparent),
                                startX = x - size.width * 0.25f,
                                endX = x + size.width * 0.25f,
                            ),
                        )
                    }
                }
                .border(
                    1.2.dp,
                    if (lit) {
                        // A lit border takes a tint of the accent, fainter in day mode; unlit
                        // borders use a faint black by day and a faint hint colour by night.
                        accent.copy(alpha = if (day) 0.35f else 0.6f)
                    } else if (day) {
                        Color.Black.copy(alpha = 0.08f)
                    } else {
                        BagColors.hint.copy(alpha = 0.25f)
                    },
                    shape,
                ),
        ) {
            // ON/OFF label: moves opposite to the knob and only shows once
            // the knob is near either end.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .layout { m, c ->
                        val p = m.measure(c.copy(minWidth = 0, minHeight = 0))
                        // The box fills its constraints while the label is measured with zero
                        // minimums, so it keeps its natural size and can be placed freely inside.
                        layout(c.maxWidth, c.maxHeight) {
                            // The label moves opposite to the knob at half strength: knobX = 1
                            // gives bias -0.5, so x = 25% of the free width; knobX = -1 puts it at
                            // 75%.
                            val bias = -0.5f * knobX.value.coerceIn(-1f, 1f)
                            val x = ((c.maxWidth - p.width) * (bias + 1f) / 2f).roundToInt()
                            p.placeRelative(x, (c.maxHeight - p.height) / 2)
                        }
                    }
                    .graphicsLayer {
                        // Alpha stays 0 until |knobX| passes 0.72 and reaches 1 at the end:
                        // |knobX| = 0.86 gives 0.5. The label is therefore hidden at the busy
                        // centre.
                        alpha = ((abs(knobX.value) - 0.72f) / 0.28f).coerceIn(0f, 1f)
                    },
            ) {
                // Crossfade is keyed on the label string, so a change between the two labels fades
                // over 180 ms.
                Crossfade(
                    if (connected) tr("ВКЛ") else tr("ВЫКЛ"),
                    animationSpec = tween(180, easing = BagMotion.enter),
                ) { label ->
                    Text(
                        label,
                        color = if (lit) {
                            // Lit labels are white by day and a translucent dark colour by night;
                            // unlit labels use the hint colour.
                            if (day) Color.White else Color(0xFF09120B).copy(alpha = 0.75f)
                        } else {
                            BagColors.hint
                        },
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp,
                    )
                }
            }

            // The knob: slides with knobX, stretches with its velocity and
            // breathes while busy.
            Box(
                modifier = Modifier
                    .padding(pad)
                    .size(knob)
                    .offset {
                        // The offset is added after the padding, so knobX = -1 leaves the knob at
                        // the left pad and knobX = 1 moves it the full 128dp.
                        val travel = (w - pad * 2 - knob).toPx()
                        IntOffset((travel * (knobX.value + 1f) / 2f).roundToInt(), 0)
                    }
                    .graphicsLayer {
                        // velocity is in knobX units per second; the stretch is capped at 10%
                        // (reached near 5.6 units per second), and the knob squashes vertically by
                        // 40% of the stretch.
                        val v = abs(knobX.velocity)
                        val stretch = min(0.1f, v * 0.018f)
                        // Breathing applies only while fx exists; otherwise the factor is 1.
                        val b = fx?.breathe?.value ?: 1f
                        scaleX = (1f + stretch) * b
                        scaleY = (1f - stretch * 0.4f) * b
                    },
                contentAlignment = Alignment.Center,
            ) {
                val dark = BagColors.dark
                // SpinRing is full knob size and drawn before the disc, which is 6dp smaller, so
                // only a 3dp rim of it shows around the disc.
                if (fx != null) {
                    SpinRing(knob, accent) { fx.spin.value }
                }
                // The drop shadow is drawn before clip, so its circle shifted 4dp down is not cut
                // off by the disc outline.
                Box(
                    modifier = Modifier
                        .size(knob - 6.dp)
                        .drawBehind {
                            // drop shadow under the disc
                            drawCircle(
                                color = Color.Black.copy(alpha = if (dark) 0.45f else 0.12f),
                                radius = size.width / 2,
                                center = center + Offset(0f, 4.dp.toPx()),
                            )
                        }
                        .clip(CircleShape)
                        .drawBehind {
                            val colors = if (dark) {
                                listOf(Color(0xFF223328), Color(0xFF0E1A13))
                            } else {
                                listOf(Color.White, Color(0xFFE9ECEF))
                            }
                            // A radial gradient gives the disc a lighter centre, with dark or
                            // light stops that follow the theme.
                            drawRect(brush = Brush.radialGradient(colors, radius = size.width * 0.9f))
                            // top highlight
                            val highlight = Brush.verticalGradient(
                                listOf(Color.White.copy(alpha = 0.1f), Color.Transparent),
                                startY = 0f,
                                endY = size.height * 0.55f,
                            )
                            drawCircle(
                                brush = highlight,
                                radius = size.width * 0.46f,
                                center = Offset(size.width / 2, size.height * 0.36f),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The connect bounce scales only the icon, not the disc.
                    Box(modifier = Modifier.graphicsLayer { scaleX = bounce.value; scaleY = bounce.value }) {
                        // The icon changes to the Wifi glyph while waiting; otherwise it shows the
                        // Power glyph.
                        BagIcon(
                            if (waiting) BagIcons.Wifi else BagIcons.Power,
                            40.dp,
                            iconTint.value,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The same switch as the warm-up names its state: [on] is connected, [error] the warn look; a tap
 * calls [onChange] with the flipped state.
 */
@Composable
fun PowerSwitch(on: Boolean, error: Boolean, busy: Boolean, waiting: Boolean, onChange: (Boolean) -> Unit) {
    // onChange always receives the negation of on, even while busy or waiting.
    PowerSwitch(connected = on, busy = busy, waiting = waiting, warn = error, onTap = { onChange(!on) })
}

// Busy animations: track sweep, knob breathe and ring spin, all driven by
// one infinite transition.
private class BusyFx(
    val sweep: State<Float>,     // -0.4 → 1.4 travelling highlight
    val breathe: State<Float>,   // 0.94 ↔ 1.04 knob scale
    val spin: State<Float>,      // 0 → 360 ring rotation (one turn / 1.1 s)
)

/**
 * rememberBusyFx is called only while busy and not connected; when fx becomes null the transition
 * leaves composition, so the next busy period starts from the initial values.
 */
@Composable
private fun rememberBusyFx(): BusyFx {
    /**
     * All three animations share one infinite transition; sweep and spin share a 1100 ms linear
     * restart cycle, while breathe reverses every 650 ms.
     */
    val t = rememberInfiniteTransition()
    return BusyFx(
        sweep = t.animateFloat(
            initialValue = -0.4f,
            targetValue = 1.4f,
            animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        ),
        breathe = t.animateFloat(
            initialValue = 0.94f,
            targetValue = 1.04f,
            animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
        ),
        spin = t.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        ),
    )
}

/** A sweep-gradient disc rotated by [angle] degrees, drawn behind the knob
 *  so that only its rim shows as a spinning ring. */
@Composable
private fun SpinRing(size: Dp, accent: Color, angle: () -> Float) {
    // rotationZ reads angle() inside the layer block, so the spin updates the layer without
    // recomposing the caller.
    Box(
        modifier = Modifier
            .size(size)
            .graphicsLayer { rotationZ = angle() }
            .clip(CircleShape)
            .drawBehind {
                // Accent peaks at 40% of the turn and is transparent at 0 and from 65% to 100%,
                // giving a fading arc that rotates with the layer.
                drawRect(
                    brush = Brush.sweepGradient(
                        0f to Color.Transparent,
                        0.4f to accent,
                        0.65f to Color.Transparent,
                        1f to Color.Transparent,
                    ),
                )
            },
    )
}

// Modifier.fillMaxSize() for the glow layers.
private fun Modifier.matchParentSizeCompat(): Modifier = this.fillMaxSize()

// The capsule outline grown outward by [grow] px on every side.
private fun pillPath(cx: Float, tw: Float, cy: Float, th: Float, grow: Float): Path {
    val path = Path()
    // The corner radius grows together with the rect, so the grown outline keeps semicircular
    // ends.
    val r = th / 2 + grow
    path.addRoundRect(
        RoundRect(
            left = cx - tw / 2 - grow,
            top = cy - th / 2 - grow,
            right = cx + tw / 2 + grow,
            bottom = cy + th / 2 + grow,
            cornerRadius = CornerRadius(r, r),
        ),
    )
    return path
}

/** Two blurred copies of the capsule outline in the accent colour, drawn
 *  into the cached halo bitmap; weaker in day mode. */
private fun DrawScope.drawPowerPill(day: Boolean, accent: Color, tw: Float, th: Float) {
    // The centre is that of the padded halo bitmap, which lines the outline up with the capsule
    // once the bitmap is offset by the margin.
    val cx = size.width / 2
    val cy = size.height / 2
    // Day mode scales the alphas by 0.3, giving 0.15 and 0.12 instead of 0.5 and 0.4 at night.
    val k = if (day) 0.3f else 1f
    // The outer copy is grown by 3dp with a 34dp blur for a wide soft halo; the second copy
    // follows the exact outline with a tighter 16dp blur.
    blurredPath(pillPath(cx, tw, cy, th, 3.dp.toPx()), accent.copy(alpha = if (day) 0.5f * k else 0.5f), 34.dp.toPx())
    blurredPath(pillPath(cx, tw, cy, th, 0f), accent.copy(alpha = if (day) 0.4f * k else 0.4f), 16.dp.toPx())
}
