/*
 * Defines three fixed palettes (brand, night and day) and holds the palette in use as Compose
 * snapshot state. resolve picks a palette from a mode string and a system dark flag. current reads
 * or replaces that state; BagTheme in this document calls resolve and then writes current only
 * when the result differs. Each palette passes its first nine tokens by name and the rest by
 * position, so the order of those positional arguments must match the BagPalette constructor.
 * brand passes one trailing float, while night and day pass two. For example, mode "auto" with
 * systemDark true gives night, "auto" with false gives day, and an unknown mode such as "dusk"
 * falls to brand.
 */
package pro.zenridor.bag.design

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/**
 * Fixed palettes of the app and the palette currently in use.
 */
object BagPalettes {
    /** Default brand palette (dark). */
    val brand = BagPalette(
        "brand",
        dark = true,
        brand = Color(0xFF43DF76),
        onBrand = Color(0xFF09120B),
        background = Color(0xFF07100D),
        surface = Color(0xFF0E1A15),
        surfaceRaised = Color(0xFF15231B),
        text = Color(0xFFF0F7F3),
        hint = Color(0xFF8FA39A),
        Color(0xFFFFA940),
        Color(0xFFFF5A5A),
        Color(0xFF4EA8FF),
        Color(0xFFB07CFF),
        Color(0xFF35C8C1),
        Color(0xFF1B2922),
        Color(0xFF1C9E6E),
        Color(0xFF0B5A3F),
        Color(0xFF5FE3AE),
        Color(0xFFE9FFF4),
        Color(0xFF52C995),
        Color(0xFF3FBF83).copy(alpha = 0.16f),
        Color(0xFF0E3325).copy(alpha = 0.55f),
        Color.White.copy(alpha = 0.16f),
        Color.White.copy(alpha = 0.04f),
        Color(0xFF22A867),
        Color.White,
        Color.Black,
        Color(0xFF0B3A33),
        0.4f, // the last float keeps its default
    )

    /** Dark variant with neutral, lighter surfaces. */
    val night = BagPalette(
        "night",
        dark = true,
        brand = Color(0xFF43DF76),
        onBrand = Color(0xFF09120B),
        background = Color(0xFF0C0E10),
        surface = Color(0xFF16191C),
        surfaceRaised = Color(0xFF1F2327),
        text = Color(0xFFF2F4F5),
        hint = Color(0xFF959DA3),
        Color(0xFFFFA940),
        Color(0xFFFF5A5A),
        Color(0xFF4EA8FF),
        Color(0xFFB07CFF),
        Color(0xFF35C8C1),
        Color(0xFF24282C),
        Color(0xFF1C9E6E),
        Color(0xFF0B5A3F),
        Color(0xFF5FE3AE),
        Color(0xFFE9FFF4),
        Color(0xFF52C995),
        Color.White.copy(alpha = 0.075f),
        Color(0xFF16191C).copy(alpha = 0.7f),
        Color.White.copy(alpha = 0.12f),
        Color.White.copy(alpha = 0.03f),
        Color(0xFF22A867),
        Color.White,
        Color.Black,
        Color(0xFF1A2026),
        0.35f,
        0.35f,
    )

    /** Light variant. */
    val day = BagPalette(
        "day",
        dark = false,
        brand = Color(0xFF16A452),
        onBrand = Color.White,
        background = Color(0xFFF4F5F7),
        surface = Color.White,
        surfaceRaised = Color(0xFFEDEFF2),
        text = Color(0xFF111418),
        hint = Color(0xFF5F6670),
        Color(0xFFD27400),
        Color(0xFFD93636),
        Color(0xFF1C7BD9),
        Color(0xFF7E4FD6),
        Color(0xFF13958F),
        Color(0xFFD9DCE1),
        Color(0xFF1FAE78),
        Color(0xFF0E7C54),
        Color(0xFF7BE8BC),
        Color.White,
        Color(0xFF0E8A5A),
        Color.White.copy(alpha = 0.96f),
        Color.White.copy(alpha = 0.9f),
        Color.Black.copy(alpha = 0.06f),
        Color.Black.copy(alpha = 0.05f),
        Color(0xFF22A867),
        Color.Black,
        Color(0xFF111418),
        Color(0xFFE4E7EC),
        0.0f,
        0.12f,
    )

    /**
     * Starts as brand, which matches the fallback of resolve and the default mode of BagTheme, so
     * anything that reads current before a theme has composed gets brand. Because this is
     * mutableStateOf, compositions that read current through the getter are invalidated when the
     * setter stores a new palette.
     */
    private val state = mutableStateOf(brand)

    /** Maps `mode` to a palette; an unknown mode gives `brand`. */
    fun resolve(mode: String, systemDark: Boolean): BagPalette = when (mode) {
        "day" -> day
        "auto" -> if (systemDark) night else day
        "night" -> night
        else -> brand
    }

    /** Current palette, backed by snapshot state so reads recompose on change. */
    var current: BagPalette
        get() = state.value
        set(v) { state.value = v }
}
