/*
 * Holds the splash backdrop's observable placement and cross-fade colors, and renders aurora
 * bitmaps at quarter resolution into a small cache. aurora builds a key from the color, the strong
 * flag, the whole-pixel size and two BagColors values, returns a hit directly, and otherwise draws
 * drawAurora onto a fresh offscreen canvas. strong is a plain field but part of the key, so it
 * must be set before calling aurora.
 */
package pro.zenridor.bag.design.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import pro.zenridor.bag.design.BagColors

/**
 * Backdrop state: placement, cross-fade colors and a small cache of
 * pre-rendered aurora bitmaps.
 */
internal class Backdrop {
    internal var origin by mutableStateOf(Offset.Zero)
    internal var size by mutableStateOf(Size.Zero)

    internal var strong = false

    /** Current board bitmap, or null until set. */
    internal var board: ImageBitmap? = null

    internal var from by mutableStateOf<Color?>(null)
    internal var to   by mutableStateOf<Color?>(null)
    internal val mix: Animatable<Float, AnimationVector1D> = Animatable(1f)

    private val cache = HashMap<String, ImageBitmap>()

    /**
     * Returns the cached quarter-size aurora bitmap for this color and size,
     * drawing and caching it on a miss.
     */
    internal fun aurora(c: Color, sz: Size, scope: DrawScope): ImageBitmap {
        // Sizes are truncated, so Size(1080.7f, 1920f) and Size(1080.2f, 1920f) both map to
        // "1080x1920" and share one entry.
        val key = "${c.value}|$strong|${sz.width.toInt()}x${sz.height.toInt()}|${BagColors.background.value}|${BagColors.glow}"
        cache[key]?.let { return it }
        // This runs only on a miss, so the cache holds at most seven bitmaps before it is emptied.
        if (cache.size > 6) cache.clear()
        // For example, 1080x1920 becomes 270x480, and any side under 4 px is clamped to 1.
        val small = Size((sz.width / 4).coerceAtLeast(1f), (sz.height / 4).coerceAtLeast(1f))

        val w = small.width.toInt().coerceAtLeast(1)
        val h = small.height.toInt().coerceAtLeast(1)

        val img = androidx.compose.ui.graphics.ImageBitmap(w, h)

        val drawScope = androidx.compose.ui.graphics.drawscope.CanvasDrawScope()
        val canvas = androidx.compose.ui.graphics.Canvas(img)

        val params = drawScope.drawContext
        val prevDensity = params.density
        val prevLayoutDirection = params.layoutDirection
        val prevCanvas = params.canvas
        val prevSize = params.size

        // The caller's scope supplies the density, so unit conversions inside drawAurora match the
        // real screen.
        params.density = scope
        params.layoutDirection = scope.layoutDirection
        params.canvas = canvas
        params.size = small

        canvas.save()
        drawScope.drawAurora(c, strong, small)
        canvas.restore()

        params.density = prevDensity
        params.layoutDirection = prevLayoutDirection
        params.canvas = prevCanvas
        params.size = prevSize

        cache[key] = img
        return img
    }
}
