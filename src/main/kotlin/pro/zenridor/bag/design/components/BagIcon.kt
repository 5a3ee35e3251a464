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
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors

private data class ParsedIcon(val tone: Path?, val line: Path?, val detail: Path?)

// Paths parse once, on first use, then cache.
private val parsed = HashMap<BagIcons, ParsedIcon>()

/** Line icon drawn from a soft tone fill, a crisp line, and an optional secondary detail. */
@Composable
fun BagIcon(
    icon: BagIcons,
    size: Dp = 22.dp,
    color: Color = BagColors.text,
    filled: Boolean = false,
    modifier: Modifier = Modifier,
    tone: Boolean = true,
    tint: Color? = null,
) {
    // [tint] is the same as [color]. Placeholder art is drawn solid in the icon's own colour and
    // carries the icon's name, so icons can be told apart until the real art is supplied.
    val placeholder = placeholderColor(icon)
    Canvas(modifier.size(size).semantics { contentDescription = icon.name }) {
        // Icon paths are authored on a 24x24 grid, so a 22dp canvas scales by 22/24. Only the
        // width is used, so a non-square modifier stretches nothing but may crop.
        val k = this.size.width / 24f
        scale(k, k, Offset.Zero) { drawIcon(icon, placeholder ?: tint ?: color, filled || placeholder != null, tone || placeholder != null) }
    }
}

/**
 * Width is in 24-unit icon space and is scaled with the path, so at 48px it draws 3.5px wide.
 */
private val iconStroke = Stroke(width = 1.75f, cap = StrokeCap.Round, join = StrokeJoin.Round)

private fun parse(d: String?): Path? = d?.let { PathParser().parsePathString(it).toPath() }

/**
 * The plain HashMap is unsynchronized, so this relies on drawing on one thread. getValue throws if
 * an icon has no entry in iconPaths.
 */
private fun parsedIcon(icon: BagIcons): ParsedIcon = parsed.getOrPut(icon) {
    val p = iconPaths.getValue(icon)
    ParsedIcon(parse(p.tone), parse(p.line), parse(p.detail))
}

private fun DrawScope.drawIcon(icon: BagIcons, color: Color, filled: Boolean, tone: Boolean = true) {
    val p = parsedIcon(icon)
    // Dark ink on light colours and white on dark keeps the detail visible against a solid tone
    // fill.
    val onFill = if (color.luminance() > 0.5f) Color(0xFF09120B) else Color.White
    // With tone off, only the line and detail are drawn.
    if (tone) p.tone?.let { drawPath(it, color.copy(alpha = color.alpha * if (filled) 1f else 0.22f), style = Fill) }
    p.line?.let { drawPath(it, color, style = iconStroke) }
    // A filled icon's detail goes "on fill" so it reads against the solid background.
    p.detail?.let { drawPath(it, if (filled && p.tone != null) onFill else color, style = iconStroke) }
}
