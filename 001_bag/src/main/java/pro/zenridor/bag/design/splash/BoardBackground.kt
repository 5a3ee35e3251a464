/*
 * Paints a splash backdrop with caller content composed on top. A cached draw block builds the
 * board geometry and a pre-rendered board image, and each draw pass paints the aurora gradients in
 * the animated glow colour, then lays the board image over them. drawAurora stacks radial
 * gradients scaled from the larger canvas side, and drawBoard draws the faint grid and the route
 * polylines.
 */
package pro.zenridor.bag.design.splash

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.max
import pro.zenridor.bag.design.BagColors

/**
 * Холст: статичная плата (сетка + трассы) запекается в ImageBitmap и не пересчитывается
 * при смене accent — перерисовывается только аврора-градиент. Плавный переход по accent.
 */
@Composable
fun BoardBackground(
    accent: Color,
    strong: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The glow colour eases toward each new accent over 800 ms.
    val glow by animateColorAsState(accent, tween(800))
    Box(modifier.background(BagColors.background)) {
        Spacer(
            Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithCache {
                    // The cache block reruns only when the size or state read inside it changes;
                    // glow is read only in onDrawBehind, so an accent animation repaints without
                    // rebuilding the board.
                    val g = BoardGeo(size)
                    val board = picture(size) { drawBoard(g) }
                    onDrawBehind {
                        // Order matters: the gradients go down first and the board image is drawn
                        // over them.
                        drawAurora(glow, strong) // дешёвый, уходит с цветом
                        drawImage(board)         // плата запечена в кэш
                    }
                },
        )
        // Content is placed after the Spacer, so it draws above the whole backdrop.
        content()
    }
}

private fun DrawScope.drawAurora(glow: Color, strong: Boolean) {
    // Radii follow the larger side, so on 1080×1920 m is 1920 and the top halo radius is 1440.
    val m = max(size.width, size.height)
    // This factor scales the glow-tinted layers; with strong and a = 1 the top halo starts at
    // alpha 0.20.
    val a = BagColors.glow
    // широкий ореол сверху
    drawRect(Brush.radialGradient(colors = listOf(glow.copy(alpha = (if (strong) .20f else .13f) * a), Color.Transparent), center = Offset(size.width * .5f, size.height * .10f), radius = m * .75f))
    // центр
    drawRect(Brush.radialGradient(colors = listOf(glow.copy(alpha = (if (strong) .30f else .18f) * a), glow.copy(alpha = (if (strong) .10f else .06f) * a), Color.Transparent), center = Offset(size.width * .5f, size.height * .45f), radius = m * .55f))
    // правый холодный синий / низ слева — фирменный brand
    drawRect(Brush.radialGradient(colors = listOf(BagColors.aurora.copy(alpha = .55f), Color.Transparent), center = Offset(size.width * 1.0f, size.height * .62f), radius = m * .6f))
    // This layer is centred on the bottom-left corner.
    drawRect(Brush.radialGradient(colors = listOf(BagColors.brand.copy(alpha = .07f * a), Color.Transparent), center = Offset(0f, size.height), radius = m * .6f))
    // виньетка
    drawRect(Brush.radialGradient(colors = listOf(Color.Transparent, Color.Black.copy(alpha = BagColors.vignette)), center = Offset(size.width / 2, size.height / 2), radius = m * .8f))
}

private fun DrawScope.drawBoard(g: BoardGeo) {
    // сетка
    val grid = 10 * g.s
    val gc = BagColors.ink.copy(alpha = if (BagColors.dark) .022f else .035f)
    // Starting at the offset modulo the spacing keeps lines through the origin offset, so ox = 35
    // with grid = 20 gives lines at 15, 35, 55.
    var x = g.ox % grid
    while (x < size.width) { drawLine(gc, Offset(x, 0f), Offset(x, size.height), 1f); x += grid }
    var y = g.oy % grid
    while (y < size.height) { drawLine(gc, Offset(0f, y), Offset(size.width, y), 1f); y += grid }

    // Each route must hold at least one point, because r[0] is read before lineTo joins the rest.
    g.routes.forEach { r ->
        val p = Path().apply { moveTo(r[0].x, r[0].y); r.drop(1).forEach { lineTo(it.x, it.y) } }
        drawPath(p, color = SplashSpec.line.copy(alpha = .05f), style = Stroke(1f, join = StrokeJoin.Round))
    }

}
