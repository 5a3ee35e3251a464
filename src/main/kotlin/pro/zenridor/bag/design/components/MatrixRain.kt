package pro.zenridor.bag.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt
import kotlin.random.Random

private const val CELL = 14f    // glyph cell size (dp)
private const val LEVELS = 6    // tail-fade levels; index LEVELS is the bright head
private const val MAX_COLS = 28 // cap on columns drawn; wider canvases space them out
// Glyphs: letters, digits, a few Katakana and some symbols.
private const val GLYPHS = "BAGVPN0123456789アイウエオカキクケコ<>/\\|=+*"

/** Pre-measured glyphs for one accent — create once per accent so color swaps don't re-measure. */
class MatrixGlyphs internal constructor(
    internal val cache: List<List<TextLayoutResult>>,
)

private class Column(var x: Float, var y: Float, val speed: Float, val len: Int, var seed: Int)

val LocalMatrixGlyphs: ProvidableCompositionLocal<MatrixGlyphs?> = compositionLocalOf<MatrixGlyphs?> { null }

/** Pre-measures the glyph cache once per (base color, measurer) — provide or pass to [MatrixRain]. */
@Composable
fun rememberMatrixGlyphs(color: Color, opacity: Float = 0.45f): MatrixGlyphs {
    val measurer = rememberTextMeasurer()
    val base = color.copy(alpha = opacity)
    return remember(base, measurer) { MatrixGlyphs(measureMatrixGlyphs(measurer, base)) }
}

/**
 * Matrix rain: vertical columns of glyphs falling at varied speeds; brightness falls off down each
 * column's tail (a bright head + fading tail). Glyphs close to a point slightly above the canvas
 * center fade out, leaving a calm center and denser edges.
 *
 * Uses the glyphs from [LocalMatrixGlyphs] when provided, otherwise measures its own from [color]
 * and [opacity].
 */
@Composable
fun MatrixRain(color: Color, opacity: Float = 0.45f, modifier: Modifier = Modifier, density: Float = opacity) {
    // When a local is provided, color and opacity are ignored. [density] is the same as [opacity].
    val glyphs: MatrixGlyphs = LocalMatrixGlyphs.current ?: rememberMatrixGlyphs(color, density)

    val cache = glyphs.cache
    // The fixed seed makes every run lay out and respawn the columns identically.
    val rng = remember { Random(7) }
    val cols = remember { mutableListOf<Column>() }
    var frame by remember { mutableLongStateOf(0L) } // bumped by the animation loop to trigger a redraw
    var sizeW by remember { mutableLongStateOf(0L) }
    var sizeH by remember { mutableLongStateOf(0L) }
    val dens = LocalDensity.current.density

    LaunchedEffect(dens) {
        var last = 0L
        var tick = false
        while (true) {
            withFrameNanos { now ->
                // Only every other frame advances the rain.
                tick = !tick
                if (tick) return@withFrameNanos
                val dt = if (last == 0L) 0f else (now - last) / 1_000_000_000f
                last = now
                // The first advancing frame only records its time. A gap of 0.25 s or more is
                // skipped, so rain does not jump after a pause, and nothing moves before the first
                // draw has set sizeH.
                if (dt <= 0f || dt >= 0.25f || sizeH <= 0L) return@withFrameNanos
                val h = sizeH.toFloat()
                for (c in cols) {
                    c.y += c.speed * dt
                    // A column respawns once its whole tail of len cells has passed the bottom. It
                    // restarts up to half a canvas height above the top and gets a new seed for
                    // fresh glyphs.
                    if (c.y - c.len * CELL * dens > h) {
                        c.y = -rng.nextFloat() * h * 0.5f
                        c.seed = rng.nextInt( 1 shl 30)
                    }
                }
                frame++
            }
        }
    }

    Canvas(modifier.fillMaxSize()) {
        val cell = CELL * this.density
        // Cap visible columns by spacing them out: step = 1 uses every cell column; otherwise draw
        // every `step`-th column at x = c * step * cell.
        val nAll = (size.width / cell).toInt() + 1
        // This is a ceiling division. For example, 60 cell columns with MAX_COLS 28 give step 3
        // and n = 20, so at most 28 columns are ever laid out.
        val step = maxOf(1, (nAll + MAX_COLS - 1) / MAX_COLS)
        val n = (nAll + step - 1) / step
        // Columns are rebuilt when the width or the column count changes. sizeH follows the
        // canvas height on every draw, so a change in height alone moves the respawn line.
        if (cols.size != n || sizeW != size.width.toLong()) {
            cols.clear()
            for (i in 0 until n) cols.add(
                Column(i * step * cell, rng.nextFloat() * size.height,
                    (120f + rng.nextFloat() * 260f) * this.density, 5 + rng.nextInt(8), rng.nextInt(1 shl 30))
            )
            sizeW = size.width.toLong()
        }
        sizeH = size.height.toLong()
        frame // reference frame in the draw phase — redraws without recomposing

        // Center of the calm area and the radii over which glyphs fade back in.
        val cx = size.width / 2f
        val cy = size.height * 0.44f
        val r0 = size.maxDimension * 0.75f * 0.42f
        val r1 = size.maxDimension * 0.75f * 0.80f

        for (c in cols) {
            val st = (c.y / cell).toInt() // global step so glyphs slide rather than re-randomize every frame
            for (i in 0 until c.len) {
                val y = c.y - i * cell
                if (y < -cell || y > size.height) continue
                // Glyphs near the center fade out; nearly invisible ones are skipped.
                val dx = c.x - cx; val dy = y - cy
                val fade = ((sqrt(dx * dx + dy * dy) - r0) / (r1 - r0)).coerceIn(0f, 1f)
                if (fade <= 0.05f) continue
                // Drawing is skipped when fade is 0.05 or less, so every glyph inside radius r0 is
                // hidden and glyphs fade back in by r1.
                val gi = ((c.seed + i * 7 + st) % GLYPHS.length + GLYPHS.length) % GLYPHS.length
                // Tail levels run from LEVELS - 1 just behind the head toward 0 at the end; with
                // len 8 and LEVELS 6, i = 4 gives (1 - 0.5) * 5 = 2.5, so level 2.
                val base = if (i == 0) LEVELS else ((1f - i / c.len.toFloat()) * (LEVELS - 1)).toInt().coerceIn(0, LEVELS - 1) // head, else tail fade
                // The head keeps its bold full-alpha entry only while fade is above 0.7; nearer
                // the center it drops to a scaled tail level, since base * fade with base 6 can
                // reach at most 5 after the clamp.
                val level = if (i == 0 && fade > 0.7f) LEVELS else (base * fade).toInt().coerceIn(0, LEVELS - 1)
                drawText(cache[gi][level], topLeft = Offset(c.x, y))
            }
        }
    }
}

/** Each glyph in [LEVELS] tail levels plus a bold head; levels differ only in alpha. */
private fun measureMatrixGlyphs(measurer: TextMeasurer, base: Color): List<List<TextLayoutResult>> =
    GLYPHS.map { g ->
        (0..LEVELS).map { l ->
            val head = l == LEVELS
            // Tail alpha grows linearly with the level: with opacity 0.45 and LEVELS 6, level 0
            // gets 0.075 and level 5 gets the full 0.45. The head ignores the base alpha.
            val a = if (head) 1f else base.alpha * (l + 1) / LEVELS
            measurer.measure(g.toString(), TextStyle(color = base.copy(alpha = a), fontSize = 12.sp,
                fontWeight = if (head) FontWeight.Bold else FontWeight.SemiBold, fontFamily = FontFamily.Monospace))
        }
    }
