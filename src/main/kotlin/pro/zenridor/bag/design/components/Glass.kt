package pro.zenridor.bag.design.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors

// ── Glass & convexity ─────────────────────────────────────────────────────
//
// Every glass surface gets two cues, drawn together:
//
//   • a DROP SHADOW under the shape, so the pane reads as standing above
//     the background rather than fused to it.
//   • gradient fills clipped to the shape, with rim and depth strokes
//     along the outline.
//
// Lite mode (BagFx.lite) sheds the shadow; the fills and rims carry the
// look there.

private val White = Color.White
private val Black = Color.Black

/**
 * Float `shape` above whatever is behind it. No-op in lite or without lift.
 */
fun Modifier.glassLift(shape: Shape, lift: Dp, tint: Color = Black): Modifier {
    // Returns the receiver unchanged, so lite mode and a zero or negative lift add no shadow layer
    // at all.
    if (BagFx.lite || lift <= 0.dp) return this
    // clip = false keeps the shadow from being cut to the shape; the caller's clip comes after
    // this in the chain.
    return this.shadow(
        elevation = lift,
        shape = shape,
        clip = false,
        ambientColor = tint.copy(alpha = 0.5f),
        spotColor = tint.copy(alpha = 0.6f)
    )
}

/**
 * A resting glass tile. Paint order: lift → clip → body → top sheen →
 * floor wash → depth stroke → rim stroke (the two strokes only with `edge`).
 *
 * `tint` is blended into the top of the body and colors the floor wash,
 * so the pane itself is colored rather than just its shadow.
 */
fun Modifier.bagGlass(
    shape: Shape,
    tint: Color? = null,
    edge: Boolean = true,
    lift: Dp = 6.dp
): Modifier {
    // The lift must come before clip(shape) in the chain, or the clip would also cut away the drop
    // shadow.
    val glass =
        this
            .glassLift(shape, lift)
            .clip(shape)
            .drawWithCache {
                val isDark = BagColors.dark
                val w = size.width
                val h = size.height

                // One outline, built once per size, drives every layer.
                val o = shape.createOutline(size, layoutDirection, this)

                // Body: a diagonal step from the (optionally tinted) top
                // tone down to the bottom tone.
                val topFill =
                    if (tint != null) {
                        // The lightened top blends the tint into the glassTop color, so the body
                        // keeps its base tone underneath.
                        val washA = if (isDark) 0.24f else 0.1f // more color on dark
                        blend(BagColors.glassTop, tint.copy(alpha = washA))
                    } else {
                        BagColors.glassTop
                    }
                val body =
                    Brush.linearGradient(
                        colors = listOf(topFill, BagColors.glassBottom),
                        start = Offset.Zero,
                        end = Offset(w * 0.45f, h)
                    )

                // Sheen: a white wash at the top fading out before the middle.
                val sheen =
                    Brush.verticalGradient(
                        0.0f to White.copy(alpha = if (isDark) 0.085f else 0.55f),
                        0.42f to Color.Transparent,
                        endY = h
                    )

                // A faint tint (or brand) wash at the floor.
                val floor =
                    Brush.verticalGradient(
                        0.62f to Color.Transparent,
                        1.0f to
                            (tint ?: BagColors.brand)
                                .copy(alpha = if (isDark) 0.075f else 0.025f),
                        startY = 0f,
                        endY = h
                    )

                // Rim lighting: the edge catches a bright highlight at the
                // top-left that falls off diagonally across the pane.
                val px = 1.dp.toPx()
                // Past the end point at (0.6w, h), the gradient holds its last stop, so the
                // lower-right keeps the 1.0 alpha.
                val rim =
                    androidx.compose.ui.graphics.Brush.linearGradient(
                        0.0f to White.copy(alpha = if (isDark) 0.34f else 1.0f),
                        0.45f to White.copy(alpha = if (isDark) 0.07f else 0.6f),
                        1.0f to White.copy(alpha = if (isDark) 0.13f else 0.3f),
                        start = Offset.Zero,
                        end = Offset(w * 0.6f, h)
                    )
                // Strokes are centered on the outline and the clip removes the outer half, so
                // about 1dp of this 2dp rim shows inside the shape.
                val rimStroke = Stroke(width = 2f * px)

                // Bottom curl shadow: darkens the lower edge of the outline.
                val curlStroke = Stroke(width = 5f * px)
                // The curl stays transparent above 55% of the height, so only the lower part of
                // the outline darkens.
                val curlBrush =
                    androidx.compose.ui.graphics.Brush.verticalGradient(
                        0.55f to Color.Transparent,
                        1.0f to Black.copy(alpha = if (isDark) 0.38f else 0.07f),
                        startY = 0f,
                        endY = h
                    )

                onDrawBehind {
                    drawOutline(o, body)
                    drawOutline(o, sheen)
                    drawOutline(o, floor)
                    if (edge) {
                        // The curl is painted before the rim so the bright rim stays on top where
                        // the two strokes overlap.
                        drawOutline(o, curlBrush, style = curlStroke)
                        drawOutline(o, rim, style = rimStroke)
                    }
                }
            }
    return glass
}

/**
 * A CONVEX glass badge: anything that should read as a domed bubble
 * floating above the sheet rather than painted on it. This is the
 * counterpart of [glassInset] (which draws a recessed well).
 *
 * Construction, in paint order:
 *  • a drop shadow below the shape, tinted with `edge` when `glow` is on
 *    (black otherwise); clip holds the fill to the shape.
 *  • a top → bottom body gradient.
 *  • an `edge`-tinted radial caustic rising from below the base.
 *  • a white gloss over the upper half.
 *  • a dark depth stroke along the lower edge.
 *  • a rim stroke, white at the top fading into `edge` at the bottom.
 */
fun Modifier.glassConvex(
    shape: Shape,
    top: Color,
    bottom: Color,
    edge: Color,
    lift: Dp = 8.dp,
    glow: Boolean = true
): Modifier {
    val glass =
        this
            .glassLift(shape, lift, tint = if (glow) edge else Black)
            .clip(shape)
            .drawWithCache {
                val w = size.width
                val h = size.height
                // The caustic center sits 5% of the height below the bottom edge, so only its
                // upper fringe falls inside the clip. For example, w = 100 and h = 40 gives a
                // center at y = 42 and a radius of max(55, 40) = 55.
                val cx = w / 2f
                val o = shape.createOutline(size, layoutDirection, this)

                // Body: top color → bottom color.
                val body =
                    Brush.verticalGradient(
                        colors = listOf(top, bottom)
                    )
                // Caustic glow from below, clipped by the shape.
                val caustic =
                    Brush.radialGradient(
                        colors = listOf(edge.copy(alpha = 0.42f), Color.Transparent),
                        center = Offset(cx, h * 1.05f),
                        radius = maxOf(w * 0.55f, h)
                    )
                // Gloss: a white catch over the upper half.
                val spec =
                    Brush.verticalGradient(
                        0.0f to White.copy(alpha = 0.32f),
                        0.50f to White.copy(alpha = 0.06f),
                        0.52f to Color.Transparent,
                        startY = 0f,
                        endY = h
                    )
                // Bright rim along the top, fading into the edge tint.
                val rim =
                    Brush.verticalGradient(
                        0.0f to White.copy(alpha = 0.55f),
                        0.5f to White.copy(alpha = 0.08f),
                        1.0f to edge.copy(alpha = 0.35f),
                        startY = 0f,
                        endY = h
                    )
                // Bottom shadow curl: sells the base falling away.
                val depth =
                    Brush.verticalGradient(
                        0.5f to Color.Transparent,
                        1.0f to Black.copy(alpha = 0.30f),
                        startY = 0f,
                        endY = h
                    )
                val px = 1.dp.toPx()
                // The depth stroke is 4dp, so about 2dp shows after the clip. The rim is drawn
                // last so it covers the depth stroke at the base.
                onDrawBehind {
                    drawOutline(o, body)
                    drawOutline(o, caustic)
                    drawOutline(o, spec)
                    drawOutline(o, depth, style = Stroke(width = 4f * px))
                    drawOutline(o, rim, style = Stroke(width = 2f * px))
                }
            }
    return glass
}

/**
 * A well recessed INTO the sheet. Cheap flat recess: vertical fill step
 * + top shadow/bottom hairline.
 */
fun Modifier.glassInset(shape: Shape, fill: Color = BagColors.well): Modifier {
    val inset =
        this
            .clip(shape)
            .drawWithCache {
                val isDark = BagColors.dark
                val h = size.height
                val o = shape.createOutline(size, layoutDirection, this)
                val px = 1.dp.toPx()

                // The bottom of the body keeps 60% of the fill's own alpha. For example, a fill at
                // alpha 0.5 fades to 0.3.
                val body =
                    Brush.verticalGradient(
                        listOf(fill, fill.copy(alpha = fill.alpha * 0.6f))
                    )
                val shade =
                    Brush.verticalGradient(
                        0.0f to Black.copy(alpha = if (isDark) 0.45f else 0.10f),
                        0.5f to Color.Transparent,
                        startY = 0f,
                        endY = h
                    )
                val lip =
                    Brush.verticalGradient(
                        0.5f to Color.Transparent,
                        1.0f to White.copy(alpha = if (isDark) 0.14f else 0.90f),
                        startY = 0f,
                        endY = h
                    )
                onDrawBehind {
                    drawOutline(o, body)
                    // Only about 3dp of this 6dp stroke shows inside the clip. The shade gradient
                    // clears by half height, so it darkens the top rim only.
                    drawOutline(o, shade, style = Stroke(width = 6f * px))
                    // The lip is transparent above half height, so it lights only the lower edge
                    // and contrasts with the shaded top.
                    drawOutline(o, lip, style = Stroke(width = 2f * px))
                }
            }
    return inset
}

/** Source-over of color `b` onto color `a`. */
private fun blend(a: Color, b: Color): Color {
    // Standard source-over alpha for straight (non-premultiplied) colors. For example, opaque `a`
    // under `b` at alpha 0.24 gives 0.24 + 1 × 0.76 = 1.0, so the result stays opaque.
    val al = b.alpha + a.alpha * (1f - b.alpha)
    // Both inputs fully transparent would make every channel divide by zero, so return Transparent
    // instead.
    if (al <= 0f) return Color.Transparent
    // Each channel is weighted by its own color's coverage, then divided by the combined alpha to
    // stay non-premultiplied. For example, black over white at b.alpha 0.24 gives (0 + 1 × 0.76) /
    // 1 = 0.76.
    fun ch(x: Float, y: Float) = (y * b.alpha + x * a.alpha * (1f - b.alpha)) / al
    return Color(
        red = ch(a.red, b.red),
        green = ch(a.green, b.green),
        blue = ch(a.blue, b.blue),
        alpha = al
    )
}
