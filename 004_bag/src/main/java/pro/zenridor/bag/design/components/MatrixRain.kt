/*
 * Draws a falling-glyph rain behind other content, using characters pre-rendered to bitmaps. A
 * frame loop advances each column by its speed and raises a frame counter, and the Canvas reads
 * that counter, so it redraws after every step. The Canvas rebuilds the column list whenever the
 * width changes and publishes the height the loop needs, so the loop moves nothing until the first
 * draw. Glyphs fade toward a clear ellipse-free circle around a point above centre.
 */
package pro.zenridor.bag.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt
import kotlin.random.Random

/** Заранее отрисованные символы дождя: обычные (body) и головные (head), плюс общая прозрачность. */
class MatrixGlyphs(internal val body: List<ImageBitmap>, internal val head: List<ImageBitmap>, internal val opacity: Float)

/**
 * Null means no shared glyphs, so MatrixRain bakes its own set for its color and opacity.
 */
val LocalMatrixGlyphs = compositionLocalOf<MatrixGlyphs?> { null }

private const val GLYPHS = "BAG0123456789\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3<>/=+*"

@Composable
fun rememberMatrixGlyphs(color: Color, opacity: Float = 0.45f): MatrixGlyphs {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Each character is baked twice, so index k in body and head matches position k in GLYPHS. The
    // set is rebaked only when a key changes.
    return remember(color, opacity, measurer, density) {
        MatrixGlyphs(
            GLYPHS.map { bake(measurer, color, density, it, false) },
            GLYPHS.map { bake(measurer, color, density, it, true) },
            opacity
        )
    }
}

private const val CELL = 16f       // размер ячейки в dp
private const val MAX_COLS = 32    // верхний предел числа колонок

@Composable
fun MatrixRain(
    color: Color,
    opacity: Float = 0.45f,
    modifier: Modifier = Modifier
) {
    // Символы берутся из LocalMatrixGlyphs, если они там есть, иначе пекутся здесь.
    val glyphs = LocalMatrixGlyphs.current ?: rememberMatrixGlyphs(color, opacity)
    // The fixed seed gives the same column layout and respawn sequence on every fresh composition.
    val rng = remember { Random(7) }

    // A plain list, not state: the frame loop mutates it and the Canvas rebuilds it, and redraws
    // come only from frame.
    val cols = remember { mutableListOf<Column>() }
    var frame by remember { mutableLongStateOf(0L) }
    var sizeH by remember { mutableLongStateOf(0L) }
    var sizeW by remember { mutableLongStateOf(0L) }
    val dens = LocalDensity.current.density

    // Шаг времени между кадрами; при паузах длиннее 0.25 с кадр пропускается.
    LaunchedEffect(dens) {
        var last = 0L
        while (true) withFrameNanos { t ->
            val dt = if (last == 0L) 0f else (t - last) / 1e9f
            last = t
            if (dt > 0f && dt < 0.25f && sizeH > 0L) {
                val h = sizeH.toFloat()
                for (c in cols) {
                    c.y += c.speed * dt
                    // Once the whole tail is past the bottom (the head sits at y and the tail
                    // extends upward), the column restarts up to a quarter of the height above the
                    // top with a new glyph seed.
                    if (c.y - c.len * CELL * dens > h) { c.y = -rng.nextFloat() * h * 0.25f; c.seed = rng.nextInt(1 shl 30) }
                }
                frame++
            }
        }
    }

    Canvas(modifier.fillMaxSize()) {
        val d = density
        val cell = CELL * d
        val total = (size.width / cell).toInt() + 1
        // Columns are thinned to at most MAX_COLS. Example: cell 44 px and width 3080 px give
        // total 71, stride 3 and n 24. Each column is centred in its stride span.
        val stride = maxOf(1, (total + MAX_COLS - 1) / MAX_COLS)
        val n = (total + stride - 1) / stride
        // A count or width mismatch discards all columns and re-rolls positions, so a resize
        // restarts the rain.
        if (cols.size != n || sizeW != size.width.toLong()) {
            cols.clear()
            for (i in 0 until n) cols.add(
                Column(
                    i * stride * cell + (stride - 1) * cell / 2,
                    rng.nextFloat() * size.height, (70 + rng.nextFloat() * 150) * d,
                    6 + rng.nextInt(8), rng.nextInt(1 shl 30)
                )
            )
            sizeW = size.width.toLong()
        }
        sizeH = size.height.toLong()
        // Чтение состояния кадра, чтобы перерисовывать холст на каждом шаге анимации.
        frame
        val width = size.width; val height = size.height
        val cx = width / 2; val cy = height * 0.4f
        val innerR = size.minDimension * 0.3f
        val outerR = size.minDimension * 0.62f
        val op = glyphs.opacity

        for (c in cols) {
            val top = c.y
            val row0 = (top / cell).toInt()
            val prog = top / cell - row0
            val len = c.len
            for (i in 0 until len) {
                val y = top - i * cell
                if (y < -cell || y > height) continue
                // Яркость растёт с удалением от центра: внутри innerR символы скрыты.
                val dx = c.x - cx; val dy = y - cy
                val dist = sqrt(dx * dx + dy * dy)
                // Below innerR the fade is 0, so glyphs are hidden; beyond outerR it is 1.
                val fade = ((dist - innerR) / (outerR - innerR)).coerceIn(0f, 1f)
                if (fade <= 0.03f) continue
                val head = i == 0
                // prog slides the brightness smoothly between rows. Example: len 10, prog 0, i 5
                // gives frac 0.5 and a base of 0.675; the head's 1.9 is clamped to 1 when drawn.
                val frac = 1f - (i + prog) / c.len
                val a = (if (head) 1.9f else (0.25f + 0.85f * frac)) * fade * op
                if (a < 0.02f) continue
                // The index changes only when the head crosses a row boundary. Because row0 − i
                // can be negative, the double modulo keeps it in range.
                val gi = ((c.seed + (row0 - i) * 7) % GLYPHS.length + GLYPHS.length) % GLYPHS.length
                drawImage(if (head) glyphs.head[gi] else glyphs.body[gi],
                    topLeft = Offset(c.x, y), alpha = a.coerceAtMost(1f))
            }
        }
    }
}

/**
 * Renders one character into a bitmap sized to its measured text. A head is lighter, mixed 55%
 * toward white, and bold.
 */
private fun bake(measurer: TextMeasurer, color: Color, density: Density, g: Char, head: Boolean):
        ImageBitmap {
    val s = g.toString()
    val c = if (head) lerp(color, Color.White, 0.55f) else color
    val layout = measurer.measure(
        s, TextStyle(color = c, fontSize = 12.sp, fontWeight = if (head) FontWeight.Bold
        else FontWeight.Medium, fontFamily = FontFamily.Monospace), density = density)
    // ImageBitmap needs a positive width and height.
    val w = layout.size.width.coerceAtLeast(1); val h = layout.size.height.coerceAtLeast(1)
    val img = ImageBitmap(w, h)
    val cv = androidx.compose.ui.graphics.Canvas(img)
    CanvasDrawScope().draw(density, LayoutDirection.Ltr, cv, Size(w.toFloat(), h.toFloat())) {
        drawText(layout)
    }
    return img
}
