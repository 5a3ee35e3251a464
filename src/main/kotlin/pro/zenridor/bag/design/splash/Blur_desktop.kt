/*
 * Fills a Compose path with a soft, blurred edge by drawing it on the native Skia canvas with a
 * paint that carries a blur mask filter.
 */
package pro.zenridor.bag.design.splash

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asSkiaPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Paint

fun DrawScope.blurredPath(path: Path, color: Color, blur: Float) {
    drawIntoCanvas { c ->
        val paint = Paint().apply {
            this.color = color.toArgb()
            isAntiAlias = true
            // The blur value is halved before it is passed as the Skia blur sigma, so blur 8f
            // gives sigma 4f.
            maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, blur / 2f)
        }
        // The Compose path is converted to a Skia path, because the native canvas draws only Skia
        // types.
        c.nativeCanvas.drawPath(path.asSkiaPath(), paint)
    }
}
