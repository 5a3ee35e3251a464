package pro.zenridor.bag.design.splash

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path

private class Geo(size: Size) {
    /**
     * Scale covers the canvas: on 400 × 600, s is 4, the board is 400 × 800 and oy is -100.
     */
    val s = maxOf(size.width / 100f, size.height / 200f)
    val ox = (size.width - 100 * s) / 2f
    val oy = (size.height - 200 * s) / 2f
    val center = map(Offset(50f, 100f))
    val routes = SplashSpec.trails.map { t -> t.map { map(it) } }
    /**
     * Lengths are in pixels, measured after mapping.
     */
    val lengths = routes.map { length(it) }
    val walls = emptyList<Rect>()

    // Unscaled geometry in the 100 × 200 spec space.
    val unitLengths = SplashSpec.trails.map { length(it) }
    val unitCenter = Offset(50f, 100f)

    // Reusable paths, two per route.
    val segPaths = List(routes.size * 2) { Path() }
    val fullPaths = List(routes.size * 2) { Path() }

    fun map(p: Offset) = Offset(ox + p.x * s, oy + p.y * s)
}
