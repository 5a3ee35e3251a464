/*
 * Draws named icons on a Compose Canvas by scaling a 24-unit drawing space to the requested size.
 * BagIcon works out the scale factor and hands off to drawIcon, which parses each icon's tone,
 * line and detail path strings once and keeps them in a shared cache. The tone layer is filled,
 * while the line and detail layers use the shared round stroke.
 */
package pro.zenridor.bag.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors

// Icons are drawn from SVG path data in a 24x24 viewport.
// Strokes are round-capped/round-joined; `filled` icons draw the tone layer
// at full opacity instead of a faint tint.
private val stroke = Stroke(width = 1.75f, cap = StrokeCap.Round, join = StrokeJoin.Round)

@Composable
fun BagIcon(
    icon: BagIcons,
    size: Dp = 22.dp,
    color: Color = BagColors.text,
    filled: Boolean = false,
    modifier: Modifier = Modifier,
    tone: Boolean = true,
) {
    Canvas(modifier.size(size)) {
        // Because the stroke is drawn inside this scale, its width scales too. For example, a 66px
        // canvas gives k = 2.75, so the 1.75 stroke draws about 4.8px wide.
        val k = this.size.width / 24f
        scale(k, k, pivot = Offset.Zero) { drawIcon(icon, color, filled, tone) }
    }
}

/**
 * A null path string gives a null Path, and drawIcon then skips that layer.
 */
private fun parse(d: String?): Path? = d?.let { PathParser().parsePathString(it).toPath() }

private val parsed = HashMap<BagIcons, ParsedIcon>()

private fun DrawScope.drawIcon(icon: BagIcons, c: Color, filled: Boolean, tone: Boolean = true) {
    // Each icon is parsed at most once. getValue throws NoSuchElementException if iconPaths has no
    // entry for the icon.
    val p = parsed.getOrPut(icon) {
        iconPaths.getValue(icon).let { ParsedIcon(parse(it.tone), parse(it.line), parse(it.detail)) }
    }
    // Picks a contrasting detail color: the dark color when c is light (luminance above 0.5),
    // otherwise white.
    val onFill = if (c.luminance() > 0.5f) Color(0xFF09120B) else Color.White
    // The tint multiplies the color's own alpha, so an opaque color gives 0.22 when the icon is
    // not filled.
    if (tone) p.tone?.let { drawPath(it, c.copy(alpha = c.alpha * if (filled) 1f else 0.22f)) }
    p.line?.let { drawPath(it, c, style = stroke) }
    // Switches to the contrast color only when the detail sits on a solid tone layer.
    p.detail?.let { drawPath(it, if (filled && p.tone != null) onFill else c, style = stroke) }
}
