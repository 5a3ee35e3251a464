package pro.zenridor.bag.design

import androidx.compose.ui.graphics.Color

/**
 * Semantic colour roles for the current theme style, resolved through
 * [BagPalettes].
 */
object BagColors {
    /**
     * A getter, not a stored value: every role below re-reads BagPalettes.current on each access,
     * so composables that read a role recompose when the palette changes.
     */
    private val p get() = BagPalettes.current

    /**
     * True for the brand and night palettes, false for day. It also picks the alpha of well: 0.22
     * on dark palettes, 0.045 on light.
     */
    val dark: Boolean get() = p.dark

    /** Brand accent. */
    val brand: Color get() = p.brand
    /** Ink colour for text/icons drawn on the brand accent. */
    val onBrand: Color get() = p.onBrand

    /** Page background. */
    val background: Color get() = p.background
    /** Glass panels and sheets on [background]. */
    val surface: Color get() = p.surface
    /** Cards and controls rendered on a [surface]. */
    val surfaceRaised: Color get() = p.surfaceRaised

    val text: Color get() = p.text
    val hint: Color get() = p.hint

    val warn: Color get() = p.warn
    val danger: Color get() = p.danger
    val blue: Color get() = p.blue
    val purple: Color get() = p.purple
    val teal: Color get() = p.teal
    val idle: Color get() = p.idle

    // Emerald CTA gradient.
    val emeraldTop: Color get() = p.emeraldTop
    val emeraldBottom: Color get() = p.emeraldBottom
    val emeraldEdge: Color get() = p.emeraldEdge
    val onEmerald: Color get() = p.onEmerald
    val emeraldText: Color get() = p.emeraldText

    // Glass panel colours.
    val glassTop: Color get() = p.glassTop
    val glassBottom: Color get() = p.glassBottom
    val glassEdgeTop: Color get() = p.glassEdgeTop
    val glassEdgeBottom: Color get() = p.glassEdgeBottom

    val switchOn: Color get() = p.switchOn

    /**
     * White on the dark palettes and black on day. line is this colour at 8% alpha.
     */
    val ink: Color get() = p.ink
    /** Shadow colour. */
    val shade: Color get() = p.shade

    /** Aurora blob colour. */
    val aurora: Color get() = p.aurora
    /** Bottom-edge veil strength for the aurora canvas. */
    val vignette: Float get() = p.vignette
    /** Aurora glow strength. */
    val glow: Float get() = p.glow

    /** Inset fill for in-card controls. */
    val well: Color get() = if (p.dark) Color.Black.copy(alpha = 0.22f)
                            else Color.Black.copy(alpha = 0.045f)
    /** Hairline separator inside cards. */
    val line: Color get() = p.ink.copy(alpha = 0.08f)

    // The same roles under the names some screens spell them with.
    @get:JvmName("getBrandAlias") val Brand: Color get() = brand
    @get:JvmName("getTextAlias") val Text: Color get() = text
    @get:JvmName("getHintAlias") val Hint: Color get() = hint
    val textSub: Color get() = hint
    @get:JvmName("getWarnAlias") val Warn: Color get() = warn
    @get:JvmName("getDangerAlias") val Danger: Color get() = danger
    @get:JvmName("getBlueAlias") val Blue: Color get() = blue
    @get:JvmName("getPurpleAlias") val Purple: Color get() = purple
    @get:JvmName("getTealAlias") val Teal: Color get() = teal
}
