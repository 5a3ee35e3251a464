package pro.zenridor.bag.presentation.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors

// Paints the speed graph: its filled area, its line and its fade-out mask.
private fun DrawScope.drawSpeedGraph(
    points: SnapshotStateList<Float>,
    shift: Animatable<Float, AnimationVector1D>,
    reveal: Animatable<Float, AnimationVector1D>,
    top: State<Float>,
) {
    val n = points.size
    val w = size.width
    val h = size.height
    // Values at or above `top` clamp to the top inset, 6dp less the 1dp bottom lift. Example:
    // h=100px at 1px per dp, v=top/2 gives 100 - 0.5*94 - 1 = 52.
    fun y(v: Float) = h - (v / top.value).coerceIn(0f, 1f) * (h - 6.dp.toPx()) - 1.dp.toPx()

    // Fixed 29 intervals across the width, shifted left by `shift`; the last point sits at the right edge.
    val step = w / 29
    // `shift` counts in intervals. With w=290, step is 10, so shift 0.5 moves every point 5px
    // left.
    val off = shift.value * step
    fun x(i: Int) = w - (n - 1 - i) * step - off

    val line = Path()
    // With fewer than two points, a ramp runs from zero at the left to the only value, or to zero.
    if (n < 2) {
        line.moveTo(0f, y(0f))
        line.lineTo(w, y(points.firstOrNull() ?: 0f))
    } else {
        line.moveTo(x(0).coerceAtMost(0f), y(points[0]))
        for (i in 1 until n) {
            val x0 = x(i - 1)
            val x1 = x(i)
            val xm = (x0 + x1) / 2f
            // Both control points share the midpoint x and take the end heights, so tangents are
            // flat at each sample and the curve never overshoots between them.
            line.cubicTo(xm, y(points[i - 1]), xm, y(points[i]), x1, y(points[i]))
        }
        line.lineTo(w + step, y(points[n - 1])) // extend past the right edge
    }

    val fill = Path().apply {
        addPath(line)
        lineTo(w + step, h)
        lineTo(x(0).coerceAtMost(0f), h)
        close()
    }

    // Right end sweeps in with `reveal`.
    val sweepLeft = 0f
    // `reveal` 0.5 on a 300px width clips at 150px.
    val sweepRight = w * reveal.value

    clipRect(left = sweepLeft, top = 0f, right = sweepRight) {
        drawPath(
            path = fill,
            brush = Brush.verticalGradient(
                listOf(BagColors.brand.copy(alpha = 0.28f), Color.Transparent),
            ),
        )
        drawPath(line, color = BagColors.brand, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    // Fade the extent: transparent at the left, steep into mid, slow to ~60% at the right.
    drawRect(
        brush = Brush.horizontalGradient(
            0f to Color.Transparent,
            0.18f to Color.Black,
            0.94f to Color.Black,
            1f to Color.Black.copy(alpha = 0.6f),
        ),
        blendMode = BlendMode.DstIn,
    )
}
