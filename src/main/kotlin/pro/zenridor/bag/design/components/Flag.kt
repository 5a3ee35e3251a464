/*
 * Draws small country flags with the Compose Canvas in two frames: a rounded 3:2 badge and a
 * bordered circle. Both composables uppercase the code and check it against the known set. A known
 * code goes to drawFlag; any other code gets a dark fill with the code printed over it. drawFlag
 * picks a pattern for each code, builds most of them from the stripesH, stripesV and nordic
 * helpers, and then strokes a thin outline over the result.
 */
package pro.zenridor.bag.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val White = Color.White
private val Black = Color.Black

/**
 * Country-code flag, нарисованный Compose Canvas'ом.
 * Для неизвестного кода — нейтральный бейдж с кодом (без падения).
 */
@Composable
fun FlagBadge(code: String, width: Dp = 30.dp) {
    // Uppercasing lets "se" and "SE" match the same entry, because known and drawFlag's branches
    // hold only uppercase codes.
    val c = code.uppercase()
    // The height is two thirds of the width, so the default 30.dp gives a 30×20 dp badge, and the
    // clip rounds the canvas corners.
    Box(
        modifier = Modifier.size(width, width * 2 / 3).clip(RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Only membership in known decides whether drawFlag runs, so a new branch in drawFlag also
        // needs its code added to known.
        if (c in known) {
            Canvas(Modifier.size(width, width * 2 / 3)) { drawFlag(c) }
        } else {
            // честный фолбэк для незнакомой страны
            Canvas(Modifier.size(width, width * 2 / 3)) { drawRect(Color(0xFF2A3B33)) }
            // An empty code shows "?", and the font scales with the width: 30.dp gives 10.8 sp.
            Text(c.ifEmpty { "?" }, color = White.copy(alpha = 0.7f),
                fontSize = (width.value * 0.36f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Circular variant, where the border modifier comes after the clip so the faint white ring is
 * drawn on the circle's edge.
 */
@Composable
fun FlagCircle(code: String, size: Dp = 44.dp) {
    val c = code.uppercase()
    Box(
        modifier = Modifier.size(size).clip(CircleShape)
            .border(1.dp, White.copy(alpha = 0.14f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (c in known) {
            // requiredSize ignores the box's limit and makes the canvas 1.5 times as wide as tall,
            // 66×44 dp at the default, so the flag keeps its 3:2 shape. The centred box and the
            // circle clip then crop its sides.
            Canvas(Modifier.requiredSize(size * 1.5f, size)) { drawFlag(c) }
        } else {
            Canvas(Modifier.size(size)) { drawRect(Color(0xFF2A3B33)) }
            // At the default 44.dp the text is 13.2 sp.
            Text(c.ifEmpty { "?" }, color = White.copy(alpha = 0.75f),
                fontSize = (size.value * 0.30f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Holds one uppercase code for each branch of drawFlag's when.
 */
private val known = setOf(
    "SE","FI","DK","NO","DE","NL","EE","RU","LV","LT","AT","PL",
    "FR","IT","AM","CZ","TR","JP","CH","US","GB","BE","IE","HU",
    "BG","RO","UA","LU","ES","ID","MC",
)

@Suppress("unused")
private val unusedRect = Rect.Zero

// ---- рисование флагов (ширина w, высота h) --------------------------------

private fun DrawScope.drawFlag(code: String) {
    // w and h are the canvas size in pixels, so all the geometry below scales with the canvas.
    val w = size.width; val h = size.height
    when (code) {
        "SE" -> nordic(w, h, Color(0xFF006AA7), Color(0xFFFECC02))
        "FI" -> nordic(w, h, Color.White, Color(0xFF003580))
        "NO" -> nordic(w, h, Color(0xFFBA0C2F), Color.White)
        "DK" -> nordic(w, h, Color(0xFFC8102E), Color.White)
        "DE" -> stripesH(h, w, listOf(Color.Black, Color(0xFFDD0000), Color(0xFFFFCE00)))
        "AT" -> stripesH(h, w, listOf(Color(0xFFED2939), Color.White, Color(0xFFED2939)))
        "NL" -> stripesH(h, w, listOf(Color(0xFFAE1C28), Color.White, Color(0xFF21468B)))
        "EE" -> stripesH(h, w, listOf(Color(0xFF0072CE), Color.Black, Color.White))
        "RU" -> stripesH(h, w, listOf(Color.White, Color(0xFF0039A6), Color(0xFFD52B1E)))
        "LV" -> stripesH(h, w, listOf(Color(0xFF9E3039), Color.White, Color(0xFF9E3039)))
        "LT" -> stripesH(h, w, listOf(Color(0xFFFDB913), Color(0xFF006A44), Color(0xFFC1272D)))
        "PL" -> stripesH(h, w, listOf(Color.White, Color(0xFFDC143C)))
        "HU" -> stripesH(h, w, listOf(Color(0xFFCD2A3E), Color.White, Color(0xFF436F4D)))
        "UA" -> stripesH(h, w, listOf(Color(0xFF0057B7), Color(0xFFFFD700)))
        "BG" -> stripesH(h, w, listOf(Color.White, Color(0xFF00966E), Color(0xFFD62612)))
        "ES" -> stripesH(h, w, listOf(
            Color(0xFFAA151B), Color(0xFFF1BF00), Color(0xFFF1BF00), Color(0xFFAA151B),
        ))
        "LU" -> stripesH(h, w, listOf(Color(0xFFEF3340), Color.White, Color(0xFF00A3E0)))
        "FR" -> stripesV(w, h, listOf(Color(0xFF0055A4), Color.White, Color(0xFFEF4135)))
        "BE" -> stripesV(w, h, listOf(Color.Black, Color(0xFFFAE042), Color(0xFFED2939)))
        "IE" -> stripesV(w, h, listOf(Color(0xFF169B62), Color.White, Color(0xFFFF883E)))
        "IT" -> stripesV(w, h, listOf(Color(0xFF009246), Color.White, Color(0xFFCE2B37)))
        "RO" -> stripesV(w, h, listOf(Color(0xFF002B7F), Color(0xFFFCD116), Color(0xFFCE1126)))
        "CZ" -> {   // 2 горизонтальные полосы + синий треугольник
            stripesH(h, w, listOf(Color.White, Color(0xFFD7141A)))
            // The triangle runs from the top-left corner to the centre and back to the bottom-left
            // corner, painted over both stripes.
            val tri = Path().apply { moveTo(0f, 0f); lineTo(w / 2, h / 2); lineTo(0f, h); close() }
            drawPath(tri, Color(0xFF11457E))
        }
        "US" -> {
            // полосы + синий прямоугольник слева
            stripesH(h, w, List(7) { if (it % 2 == 0) Color(0xFFB22234) else White })
            // The canton is 40% of the width and covers the top four of the seven stripes.
            drawRect(Color(0xFF3C3B6E), Offset.Zero, Size(w * 0.4f, h * 4 / 7))
        }
        "GB" -> {
            // Юнион-джек: синий фон + белый/красный прямой крест
            drawRect(Color(0xFF012169))
            // The white bands are t wide and the red bands t/2, both centred, so t/4 of white
            // shows on each side of the red. With h=20: t=4, red 2, white edges 1 each.
            val t = h / 5
            drawRect(Color.White, Offset((w - t) / 2, 0f), Size(t, h))
            drawRect(Color.White, Offset(0f, (h - t) / 2), Size(w, t))
            drawRect(Color(0xFFC8102E), Offset((w - t / 2) / 2, 0f), Size(t / 2, h))
            drawRect(Color(0xFFC8102E), Offset(0f, (h - t / 2) / 2), Size(w, t / 2))
        }
        "JP" -> {
            drawRect(Color.White)
            drawCircle(Color(0xFFBC002D), h * 0.3f, Offset(w / 2, h / 2))
        }
        "CH" -> {
            drawRect(Color(0xFFD52B1E))
            val t = h / 5
            // Each arm is t thick and 3t long, centred. With h=20 the arms are 12×4.
            drawRect(Color.White, Offset((w - t) / 2, (h - 3 * t) / 2), Size(t, t * 3))
            drawRect(Color.White, Offset((w - t * 3) / 2, (h - t) / 2), Size(t * 3, t))
        }
        "TR" -> {
            drawRect(Color(0xFFE30A17))
            drawCircle(Color.White, h * 0.28f, Offset(w * 0.38f, h / 2))
            // The smaller red circle is shifted right and overlaps the white one, which leaves
            // only a white crescent.
            drawCircle(Color(0xFFE30A17), h * 0.22f, Offset(w * 0.44f, h / 2))
        }
        "AM" -> stripesH(h, w, listOf(Color(0xFFD90012), Color(0xFF0033A0), Color(0xFFF2A800)))
        "ID", "MC" -> stripesH(h, w, listOf(Color(0xFFCE1126), Color.White))
    }
    // тонкая тёмная окантовка
    drawRect(Color.Black.copy(alpha = 0.26f), style = Stroke(width = 1f))
}

/**
 * The height is split evenly, top to bottom, and each stripe gets 0.5 px extra so fractional edges
 * leave no gap. Three colours at h=20 start at 0, 6.67 and 13.33. The parameter order (h, w) is
 * the reverse of stripesV, and the callers follow it.
 */
private fun DrawScope.stripesH(h: Float, w: Float, cs: List<Color>) {
    val sh = h / cs.size
    cs.forEachIndexed { i, c -> drawRect(c, Offset(0f, i * sh), Size(w, sh + 0.5f)) }
}

/**
 * Same as stripesH but left to right, with the extra 0.5 px added to each width.
 */
private fun DrawScope.stripesV(w: Float, h: Float, cs: List<Color>) {
    val sw = w / cs.size
    cs.forEachIndexed { i, c -> drawRect(c, Offset(i * sw, 0f), Size(sw + 0.5f, h)) }
}

private fun DrawScope.nordic(w: Float, h: Float, bg: Color, cross: Color) {
    drawRect(bg)
    // The bands are h/6 thick, and the vertical band's left edge sits at 0.31w, so the cross is
    // set left of centre. At 30×20 the vertical band spans x 9.3 to 12.6, and the horizontal band
    // is centred on y 10.
    val t = h / 6
    val cx = w * 0.31f
    drawRect(cross, Offset(cx, 0f), Size(t, h))   // вертикальная
    drawRect(cross, Offset(0f, (h - t) / 2), Size(w, t))  // горизонтальная
}
