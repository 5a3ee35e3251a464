package pro.zenridor.bag.design

import androidx.compose.ui.graphics.Color

/**
 * A full colour set. The app defaults to [BagPalettes.brand].
 */
class BagPalette(
    val id: String,
    val dark: Boolean,
    val brand: Color,
    /** Ink colour for anything drawn on the brand accent. */
    val onBrand: Color,
    val background: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val text: Color,
    val hint: Color,
    val warn: Color,
    val danger: Color,
    val blue: Color,
    val purple: Color,
    val teal: Color,
    val idle: Color,
    val emeraldTop: Color,
    val emeraldBottom: Color,
    val emeraldEdge: Color,
    val onEmerald: Color,
    val emeraldText: Color,
    val glassTop: Color,
    val glassBottom: Color,
    val glassEdgeTop: Color,
    val glassEdgeBottom: Color,
    val switchOn: Color,
    val ink: Color,
    val shade: Color,
    val aurora: Color,
    val vignette: Float,
    /** Aurora glow strength. */
    val glow: Float = 1f,
)
