package pro.zenridor.bag.design.splash

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

private class BoardGeo(size: Size) {
    /**
     * The larger scale is used, so the 100 × 200 board covers the whole canvas and overflow is
     * cropped evenly.
     */
    val s = maxOf(size.width / 100f, size.height / 200f)
    val ox = (size.width - 100 * s) / 2f
    val oy = (size.height - 200 * s) / 2f

    fun map(p: Offset) = Offset(ox + p.x * s, oy + p.y * s)

    val routes = SplashSpec.routes.map { route -> route.map { map(it) } }
}
