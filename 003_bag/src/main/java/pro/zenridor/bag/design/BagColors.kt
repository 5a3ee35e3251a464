/*
 * Holds the app's fixed colors as ARGB values, every one fully opaque (0xFF alpha). BagTheme maps
 * several of them into the Material dark color scheme and uses text as the default content and
 * text color.
 */
package pro.zenridor.bag.design

import androidx.compose.ui.graphics.Color

/** The brand colors. */
object BagColors {
    // --- Surfaces ---
    val brand = Color(0xFF43DF76)
    val onBrand = Color(0xFF09120B)        // dark text on brand
    val background = Color(0xFF07100D)
    val surface = Color(0xFF0E1A15)
    val surfaceRaised = Color(0xFF15231B)
    val text = Color(0xFFF0F7F3)
    val hint = Color(0xFF8FA39A)
    val warn = Color(0xFFFFA940)
    val danger = Color(0xFFFF5A5A)
    val blue = Color(0xFF4EA8FF)
    val purple = Color(0xFFB07CFF)
    val teal = Color(0xFF35C8C1)
    val idle = Color(0xFF1B2922)

    // --- Emerald plate ---
    val emeraldTop = Color(0xFF1C9E6E)
    val emeraldBottom = Color(0xFF0B5A3F)
    val emeraldEdge = Color(0xFF5FE3AE)
    val onEmerald = Color(0xFFE9FFF4)
    val emeraldText = Color(0xFF52C995)
}
