/*
 * Holds the app's three fixed colour sets and which one is active. brand, night and day are built
 * once; `resolve` turns a theme-mode string and the system dark flag into one of them, and callers
 * assign the result to `current`. The active set lives in Compose snapshot state that starts at
 * brand, so every `BagColors` getter that reads `current` during composition is recomposed when
 * the set changes. The palettes themselves are never changed; switching styles swaps the whole
 * instance.
 */
package pro.zenridor.bag.design

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/**
 * The brand and night sets share the accent, status and emerald colours but differ in background,
 * surfaces, glass and aurora. Night lowers glow to 0.35, while brand keeps the default of 1. Mode
 * matching in `resolve` is exact and case-sensitive. For example, resolve("auto", true) gives
 * night, resolve("auto", false) gives day, and "Day" or any other unknown mode falls back to
 * brand.
 */
object BagPalettes {
    /** The default dark style. */
    val brand = BagPalette(
        "brand", dark = true,
        brand = Color(0xFF43DF76), onBrand = Color(0xFF09120B),
        background = Color(0xFF07100D), surface = Color(0xFF0E1A15),
        surfaceRaised = Color(0xFF15231B), text = Color(0xFFF0F7F3),
        hint = Color(0xFF8FA39A),
        warn = Color(0xFFFFA940), danger = Color(0xFFFF5A5A),
        blue = Color(0xFF4EA8FF), purple = Color(0xFFB07CFF),
        teal = Color(0xFF35C8C1), idle = Color(0xFF1B2922),
        emeraldTop = Color(0xFF1C9E6E), emeraldBottom = Color(0xFF0B5A3F),
        emeraldEdge = Color(0xFF5FE3AE), onEmerald = Color(0xFFE9FFF4),
        emeraldText = Color(0xFF52C995),
        glassTop = Color(0xFF3FBF83).copy(alpha = 0.16f),
        glassBottom = Color(0xFF0E3325).copy(alpha = 0.55f),
        glassEdgeTop = Color.White.copy(alpha = 0.16f),
        glassEdgeBottom = Color.White.copy(alpha = 0.04f),
        switchOn = Color(0xFF22A867), ink = Color.White,
        shade = Color.Black,
        aurora = Color(0xFF0B3A33), vignette = 0.40f,
    )

    /** Dark style. */
    val night = BagPalette(
        "night", dark = true,
        brand = Color(0xFF43DF76), onBrand = Color(0xFF09120B),
        background = Color(0xFF0C0E10), surface = Color(0xFF16191C),
        surfaceRaised = Color(0xFF1F2327), text = Color(0xFFF2F4F5),
        hint = Color(0xFF959DA3),
        warn = Color(0xFFFFA940), danger = Color(0xFFFF5A5A),
        blue = Color(0xFF4EA8FF), purple = Color(0xFFB07CFF),
        teal = Color(0xFF35C8C1), idle = Color(0xFF24282C),
        emeraldTop = Color(0xFF1C9E6E), emeraldBottom = Color(0xFF0B5A3F),
        emeraldEdge = Color(0xFF5FE3AE), onEmerald = Color(0xFFE9FFF4),
        emeraldText = Color(0xFF52C995),
        glassTop = Color.White.copy(alpha = 0.075f),
        glassBottom = Color(0xFF16191C).copy(alpha = 0.70f),
        glassEdgeTop = Color.White.copy(alpha = 0.12f),
        glassEdgeBottom = Color.White.copy(alpha = 0.03f),
        switchOn = Color(0xFF22A867), ink = Color.White, shade = Color.Black,
        aurora = Color(0xFF1A2026), vignette = 0.35f, glow = 0.35f,
    )

    /** Light style. */
    val day = BagPalette(
        "day", dark = false,
        brand = Color(0xFF16A452), onBrand = Color.White,
        background = Color(0xFFF4F5F7), surface = Color.White,
        surfaceRaised = Color(0xFFEDEFF2), text = Color(0xFF111418),
        hint = Color(0xFF5F6670),
        warn = Color(0xFFD27400), danger = Color(0xFFD93636),
        blue = Color(0xFF1C7BD9), purple = Color(0xFF7E4FD6),
        teal = Color(0xFF13958F), idle = Color(0xFFD9DCE1),
        emeraldTop = Color(0xFF1FAE78), emeraldBottom = Color(0xFF0E7C54),
        emeraldEdge = Color(0xFF7BE8BC), onEmerald = Color.White,
        emeraldText = Color(0xFF0E8A5A),
        glassTop = Color.White.copy(alpha = 0.96f),
        glassBottom = Color.White.copy(alpha = 0.90f),
        glassEdgeTop = Color.Black.copy(alpha = 0.06f),
        glassEdgeBottom = Color.Black.copy(alpha = 0.05f),
        switchOn = Color(0xFF22A867), ink = Color.Black,
        shade = Color(0xFF111418), aurora = Color(0xFFE4E7EC), vignette = 0f,
        glow = 0.12f,
    )

    /** Reactive: mutable snapshot state so every Compose read re-runs while
     *  the user switches styles. */
    private val state: MutableState<BagPalette> = mutableStateOf(brand)

    /** Maps a theme mode to a palette. `systemDark` only matters for `auto`. */
    fun resolve(mode: String, systemDark: Boolean): BagPalette = when (mode) {
        "day"   -> day
        "auto"  -> if (systemDark) night else day
        "night" -> night
        else    -> brand
    }

    /**
     * Reads and writes go straight through the snapshot state. BagPalette is not a data class, so
     * equality is identity. Assigning the instance that is already current causes no
     * recomposition, and only a different palette invalidates readers.
     */
    var current: BagPalette
        get() = state.value
        set(v) { state.value = v }
}
