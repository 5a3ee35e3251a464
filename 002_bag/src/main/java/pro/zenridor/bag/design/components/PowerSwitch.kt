/*
 * Draws an animated pill-shaped power toggle whose look comes from four flags: connected, busy,
 * waiting and warn. A single spring-driven value, knobX, runs from -1 (left) to +1 (right) and is
 * the shared state: the knob offset, the knob's squash, the label's position and fade, and the
 * ripple's centre all read it. A change in connected fires a confirm haptic, then a ring burst and
 * a glyph bounce. While busy and not yet connected, rememberBusyFx supplies a looping sheen,
 * breathing and spinner. With lite graphics on, the halo and ripple layers are skipped; a tap
 * gives haptic feedback and then calls onTap.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.LocalLiteGraphics
import pro.zenridor.bag.design.splash.blurredPath
import pro.zenridor.bag.design.splash.picture
import pro.zenridor.bag.l10n.tr

@Composable
fun PowerSwitch(
    connected: Boolean,
    busy: Boolean,
    waiting: Boolean,
    warn: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The knob diameter is the track height minus padding on both sides: 108 - 2 * 8 = 92dp.
    val w: Dp = 236.dp; val h: Dp = 108.dp; val pad: Dp = 8.dp; val knob: Dp = h - pad * 2
    // The brand colour is used only when neither waiting nor warn is set; either flag switches the
    // accent to the warn colour.
    val accent = if (!waiting && !warn) BagColors.brand else BagColors.warn
    // Waiting counts as lit, so the track turns coloured before the connection completes.
    val lit = connected || waiting
    val idle = BagColors.idle
    val haptic = LocalHapticFeedback.current
    val lite = LocalLiteGraphics.current
    val isLight = !BagColors.dark
    // In light mode the normal on-state uses two fixed greens. Otherwise the accent fades into a
    // 28% darker shade of itself, so warn and waiting tint the whole track.
    val onA = if (isLight && !waiting && !warn) Color(0xFF3CC47F) else accent
    val onB = if (isLight && !waiting && !warn) Color(0xFF2BAA6B) else lerp(accent, Color.Black, 0.28f)
    val offA = if (isLight) Color(0xFFF2F4F7) else idle
    val offB = if (isLight) Color(0xFFE4E7EB) else lerp(idle, Color.Black, 0.35f)
    // gA and gB are the left and right ends of the track gradient; both animate over 300ms
    // whenever lit or the theme colours change.
    val gA by animateColorAsState(if (lit) onA else offA, tween(300, easing = BagMotion.move))
    val gB by animateColorAsState(if (lit) onB else offB, tween(300, easing = BagMotion.move))
    // Halo strength: full when connected, partial while waiting, none otherwise.
    val glow by animateFloatAsState(if (connected) 1f else if (waiting) 0.65f else 0f, tween(400, easing = BagMotion.enter))
    // The glyph takes the accent colour when lit and the hint colour otherwise.
    val iconTint by animateColorAsState(if (lit) accent else BagColors.hint, tween(220, easing = BagMotion.move))

    // -1 = knob at the LEFT end (OFF), +1 = knob at the RIGHT end (ON). The
    // spring runs whenever the target position changes.
    val knobX = remember { Animatable(if (connected) 1f else -1f) }
    // Connected wins over busy, so a switch that is both connected and busy sits at the right end
    // rather than the centre.
    val target = when {
        connected -> 1f
        busy -> 0f // glide to centre while the launch grinds
        else -> -1f
    }
    // Keyed on target, so a new target cancels the running spring and starts a new one from the
    // knob's current position and velocity, with no jump.
    LaunchedEffect(target) {
        knobX.animateTo(target, spring(0.78f, 380f))
    }
    // The ripple: launching→connected. A bright expanding ring + a knob bounce.
    val burst = remember { Animatable(0f) }
    val bounce = remember { Animatable(1f) }
    // Keyed on connected. Going false snaps both effects back to rest; going true fires the
    // haptic, waits 200ms, then runs the ring and the bounce in parallel. If connected flips back
    // mid-run, the effect is cancelled and the reset branch runs.
    LaunchedEffect(connected) {
        if (!connected) {
            burst.snapTo(0f); bounce.snapTo(1f)
        } else {
            haptic.performHapticFeedback(HapticFeedbackType.Confirm)
            delay(200)
            burst.snapTo(0f); bounce.snapTo(0.9f)
            coroutineScope {
                // Ring expands & fades out (the post-connection wave)…
                launch {
                    burst.animateTo(1f, tween(760, easing = FastOutSlowInEasing))
                    // Snapping back to 0 after the run keeps the ripple layer drawing nothing
                    // until the next connect.
                    burst.snapTo(0f)
                }
                // …while the knob squishes then pings back with overshoot.
                launch { bounce.animateTo(1f, spring(0.42f, 500f)) }
            }
        }
    }

    // Motion that lives ON the switch while the launch is in progress.
    val fx: BusyFx? = if (busy && !connected) rememberBusyFx() else null
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A stiff, bouncy spring shrinks the whole switch to 95% while it is held down.
    val press by animateFloatAsState(if (pressed) 0.95f else 1f, spring(0.5f, 1500f))

    // The press scale applies to the outer box, so the halo and ripple shrink along with the
    // track.
    Box(
        modifier.size(w + 40.dp, h + 40.dp).graphicsLayer { scaleX = press; scaleY = press }
            .semantics { role = Role.Switch; contentDescription = if (busy) tr("Отменить подключение") else if (connected) tr("Отключить") else tr("Подключить") }.handCursor()
            .clickable(interactionSource = interaction, indication = null) {
                // ToggleOn fires only when tapping from the idle state; a tap while busy or
                // connected gives ToggleOff, matching the cancel and disconnect descriptions
                // above.
                haptic.performHapticFeedback(
                    if (!connected && !busy) HapticFeedbackType.ToggleOn
                    else HapticFeedbackType.ToggleOff,
                )
                onTap()
            },
        contentAlignment = Alignment.Center,
    ) {
        if (!lite) {
            // Ambient halo, baked once per size and faded by `glow`.
            Box(
                Modifier.matchParentSizeCompat().drawWithCache {
                    // tw and th are the track's size, not this layer's size. The 64dp pad enlarges
                    // the picture so the blur isn't cut at its edges, and drawing at (-pad, -pad)
                    // puts its centre back over the layer's centre.
                    val tw = w.toPx(); val th = h.toPx(); val pad = 64.dp.toPx()
                    val pic = picture(Size(size.width + pad * 2, size.height + pad * 2)) {
                        val cx = size.width / 2f; val cy = size.height / 2f
                        // In light mode the halo is drawn at 30% of its dark-mode strength.
                        val k = if (isLight) 0.30f else 1f
                        // Two layers: a wide, soft outer glow on a pill grown by 3dp, then a
                        // tighter 16dp blur that hugs the track.
                        blurredPath(this, pill(cx, tw, cy, th, 3.dp.toPx()), accent.copy(alpha = 0.5f * k), 34.dp.toPx())
                        blurredPath(this, pill(cx, tw, cy, th, 0f), accent.copy(alpha = 0.4f * k), 16.dp.toPx())
                    }
                    // glow is read only inside onDrawBehind, so fading it redraws the cached
                    // picture without rebuilding it; below 0.01 nothing is drawn.
                    onDrawBehind { val g = glow; if (g > 0.01f) drawImage(pic, topLeft = Offset(-pad, -pad), alpha = g) }
                },
            )
        }
        // The ripple — an expanding ring centered on the knob.
        if (!lite) {
            Box(
                Modifier.matchParentSizeCompat().drawBehind {
                    // At p of 0 or 1 the ring is skipped, which covers both the idle state and the
                    // snap back after the run.
                    val p = burst.value
                    if (p <= 0f || p >= 1f) return@drawBehind
                    // The distance the knob can move: 236 - 16 - 92 = 128dp.
                    val travel = (w - pad * 2 - knob).toPx()
                    // The knob centre is centre.x - 118 + 8 + 46 + 128 * (knobX + 1) / 2 dp, so
                    // knobX = 1 gives centre.x + 64dp and knobX = -1 gives centre.x - 64dp.
                    val cx = center.x - w.toPx() / 2f + pad.toPx() + knob.toPx() / 2f +
                        travel * (knobX.value + 1f) / 2f
                    // The radius grows from 46dp at p = 0 to 46 * 2.6 = 119.6dp at p = 1, while
                    // the alpha and stroke width shrink toward zero.
                    val r = (knob.toPx() / 2f) * (1f + 1.6f * p)
                    drawCircle(accent.copy(alpha = 0.7f * (1f - p)), radius = r, center = Offset(cx, center.y),
                        style = Stroke(width = 3.5.dp.toPx() * (1f - p) + 1f))
                }
            )
        }

        // A corner radius of half the height turns the rectangle into a full pill.
        val shape = RoundedCornerShape(h / 2)
        val pillShadow = if (lite) Modifier else if (isLight) Modifier.shadow(10.dp, shape, clip = false, ambientColor = Color.Black.copy(alpha = 0.25f), spotColor = Color.Black.copy(alpha = 0.25f)) else Modifier.shadow(16.dp, shape, clip = false, ambientColor = Color.Black, spotColor = Color.Black)
        Box(
            Modifier.size(w, h)
                .then(pillShadow)
                .clip(shape)
                .focusRing(interaction, shape)
                .drawBehind {
                    // The sweep runs from -0.4 to 1.4, and the band reaches 25% of the width each
                    // side of x. At -0.4 the band spans -0.65 to -0.15 of the width and at 1.4 it
                    // spans 1.15 to 1.65, so it enters and leaves fully off the track.
                    drawRect(Brush.horizontalGradient(listOf(gA, gB)))
                    // Liquid sheen sweeping the track while it's spinning up.
                    fx?.let {
                        val x = size.width * it.sweep.value
                        drawRect(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, Color.White.copy(alpha = 0.16f), Color.Transparent),
                                startX = x - size.width * 0.25f, endX = x + size.width * 0.25f,
                            ),
                        )
                    }
                }
                .border(width = 1.2.dp, color = if (lit) accent.copy(alpha = if (isLight) 0.35f else 0.6f) else (if (isLight) Color.Black.copy(alpha = 0.08f) else BagColors.hint.copy(alpha = 0.25f)), shape = shape),
            contentAlignment = Alignment.TopStart,
        ) {
            // Label — crossfades ВКЛ↔ВЫКЛ, sits opposite the knob and fades out
            // while the knob is away from either end.
            Box(
                Modifier.fillMaxSize().layout { m, c ->
                    val p = m.measure(c.copy(minWidth = 0, minHeight = 0))
                    layout(c.maxWidth, c.maxHeight) {
                        // f is clamped because the spring can overshoot past ±1.
                        val f = knobX.value.coerceIn(-1f, 1f)
                        val freeX = c.maxWidth - p.width
                        // With bias = -0.5 * f, the knob at the right end (f = 1) gives bx = freeX
                        // * 0.25, and the knob at the left end gives freeX * 0.75, so the label
                        // sits in the half away from the knob. Its alpha is (|knobX| - 0.72) /
                        // 0.28: 0 up to 0.72, 0.5 at 0.86, 1 at the ends.
                        val biasF = -0.5f * f
                        val bx = (freeX * (biasF + 1f) / 2f).roundToInt()
                        p.placeRelative(bx, (c.maxHeight - p.height) / 2)
                    }
                }.graphicsLayer { alpha = ((abs(knobX.value) - 0.72f) / 0.28f).coerceIn(0f, 1f) },
                contentAlignment = Alignment.TopStart,
            ) {
                // Crossfade is keyed on the translated text, so the label fades only when
                // connected flips.
                Crossfade(targetState = if (connected) tr("ВКЛ") else tr("ВЫКЛ"), animationSpec = tween(180, easing = BagMotion.enter)) { txt ->
                    Text(txt, color = if (lit) (if (isLight) Color.White else Color(0xFF09120B).copy(alpha = 0.75f)) else BagColors.hint,
                        fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
                }
            }

            // Knob — glass face with the power glyph, or the wifi glyph while waiting.
            Box(
                Modifier
                    .padding(pad).size(knob)
                    .offset { val tr = (w - pad * 2 - knob).toPx(); IntOffset(((tr * (knobX.value + 1f)) / 2f).roundToInt(), 0) }
                    .graphicsLayer {
                        // Squash-and-stretch with the knob's speed, plus the
                        // breathing while busy.
                        val v = abs(knobX.velocity)
                        // Velocity is in knobX units per second, and the stretch is capped at 10%,
                        // reached from about 5.6 units per second. At the cap, scaleX is 1.10 and
                        // scaleY is 0.96, both times the breathing factor, which is 1 when not
                        // busy.
                        val s = min(0.10f, v * 0.018f)
                        val bz = fx?.breathe?.value ?: 1f
                        scaleX = (1f + s) * bz
                        scaleY = (1f - s * 0.4f) * bz
                    },
                contentAlignment = Alignment.Center,
            ) {
                val dark = BagColors.dark
                // Sweep-gradient spinner around the knob while busy.
                if (fx != null) {
                    // The ring is the full knob size while the face drawn after it is 6dp smaller,
                    // so only a 3dp rim of the spinner shows. The angle is a lambda so that
                    // rotation is read in the graphics layer.
                    SpinRing(knob, accent) { fx.spin.value }
                }
                // The ground shadow is drawn before the clip, so its 4dp downward offset is not
                // cut off by the circle.
                Box(
                    Modifier.size(knob - 6.dp).drawBehind {
                        // Ground shadow so the knob reads raised.
                        drawCircle(Color.Black.copy(alpha = if (dark) 0.45f else 0.12f), radius = size.width / 2f, center = center + Offset(0f, 4.dp.toPx()))
                    }.clip(CircleShape).drawBehind {
                        // Frosted-glass face: dark in dark mode, soft white in
                        // light mode, with a highlight near the top.
                        drawRect(
                            Brush.radialGradient(
                                if (dark) listOf(Color(0xFF223328), Color(0xFF0E1A13))
                                else listOf(Color.White, Color(0xFFE9ECEF)),
                                radius = size.width * 0.9f,
                            ),
                        )
                        // The highlight is centred above the middle, at 36% of the height, and
                        // fades out by 55% of the height.
                        drawCircle(
                            Brush.verticalGradient(
                                listOf(Color.White.copy(alpha = 0.10f), Color.Transparent),
                                startY = 0f, endY = size.height * 0.55f,
                            ),
                            radius = size.width * 0.46f, center = Offset(size.width / 2f, size.height * 0.36f),
                        )
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    // Connect bounce on the glyph.
                    Box(Modifier.graphicsLayer { scaleX = bounce.value; scaleY = bounce.value }) {
                        // Waiting swaps the power glyph for the wifi glyph.
                        val ic = if (waiting) BagIcons.Wifi else BagIcons.Power
                        BagIcon(ic, 40.dp, iconTint)
                    }
                }
            }
        }
    }
}

/**
 * Builds the three looping busy animations on one infinite transition, which exists only while the
 * caller composes it, i.e. while busy and not connected.
 */
@Composable
private fun rememberBusyFx(): BusyFx {
    // The arguments are a sweep from -0.4 to 1.4 over 1100ms, a breathing scale from 0.94 to 1.04
    // that reverses every 650ms, and a 0–360 degree spin over 1100ms, passed to BusyFx in that
    // order.
    val inf = rememberInfiniteTransition()
    return BusyFx(
        inf.animateFloat(-0.4f, 1.4f, infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart)),
        inf.animateFloat(0.94f, 1.04f, infiniteRepeatable(tween(650), RepeatMode.Reverse)),
        inf.animateFloat(0f, 360f, infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart)),
    )
}

/**
 * Draws a rotating comet arc for the busy spinner.
 */
@Composable
private fun SpinRing(size: Dp, accent: Color, angle: () -> Float) {
    Box(
        Modifier.size(size).graphicsLayer { rotationZ = angle() }.clip(CircleShape)
            .drawBehind {
                // The accent peaks at 40% of the turn and is gone by 65%, so the coloured tail
                // covers about two thirds of the circle and the rest is empty; rotating the layer
                // moves the tail.
                drawRect(
                    Brush.sweepGradient(
                        0f to Color.Transparent,
                        0.40f to accent,
                        0.65f to Color.Transparent,
                        1f to Color.Transparent,
                    ),
                )
            },
    )
}

/**
 * Makes the halo and ripple layers fill the outer box.
 */
private fun Modifier.matchParentSizeCompat(): Modifier = this.fillMaxSize()

/** Pill-shaped path centered at (cx,cy), grown by [grow] on every side, for the ambient glow. */
private fun pill(cx: Float, tw: Float, cy: Float, th: Float, grow: Float): Path =
    Path().apply {
        // A corner radius of half the grown height keeps the ends fully round at any grow value.
        addRoundRect(RoundRect(cx - tw / 2 - grow, cy - th / 2 - grow, cx + tw / 2 + grow, cy + th / 2 + grow, CornerRadius(th / 2 + grow)))
    }
