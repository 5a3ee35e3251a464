package pro.zenridor.bag.design.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagMotion

/**
 * The shared interactive-element treatment: a translucent [tint] wash on hover,
 * press and keyboard focus (strongest on focus), a brand-coloured ring while
 * focused, and a hand cursor. [shape] shapes the fill and the ring. [press] also
 * scales the element down slightly (0.97) while it's held; skipped when disabled.
 * A disabled element gets no fill, no ring and no click handling.
 */
fun Modifier.bagClickable(
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(10.dp),
    tint: Color = BagColors.brand,
    press: Boolean = false,
    onClick: () -> Unit,
): Modifier = composed {
    // One source is shared by hoverable and clickable so hover, press and focus states all come
    // from the same element; remembered so it survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    // The ring is always drawn, animating to transparent instead of being removed, so the border
    // width never changes and layout stays stable.
    val ring by animateColorAsState(
        if (focused && enabled) BagColors.brand else Color.Transparent,
        tween(120, easing = BagMotion.standard),
    )
    val bg by animateColorAsState(
        when {
            // Order matters: disabled wins over everything, then focus beats press beats hover, so
            // a focused element stays at 0.16 alpha even while pressed.
            !enabled -> Color.Transparent
            focused -> tint.copy(alpha = 0.16f)
            pressed -> tint.copy(alpha = 0.12f)
            hovered -> tint.copy(alpha = 0.06f)
            else -> Color.Transparent
        },
        tween(120, easing = BagMotion.standard),
    )
    // With press off, scale stays at 1 and no graphics layer is added.
    val scale by animateFloatAsState(
        if (press && pressed && enabled) 0.97f else 1f,
        tween(120, easing = BagMotion.standard),
    )
    // The scale layer sits before clip so the clipped shape, fill and ring all shrink together;
    // without it the wash and ring would stay full size while pressed.
    this.then(if (press) Modifier.graphicsLayer { scaleX = scale; scaleY = scale } else Modifier)
        .clip(shape)
        .then(
            if (enabled) {
                // clickable gets a null indication because the bg wash drawn below replaces the
                // default ripple.
                Modifier
                    .pointerHoverIcon(PointerIcon.Hand)
                    .hoverable(interaction)
                    .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            } else Modifier
        )
        .drawBehind { drawRect(bg) }
        .border(2.dp, ring, shape)
}

/** A brand-coloured ring shown while [interaction] is focused, for controls that can't take a [bagClickable]. */
fun Modifier.focusRing(interaction: MutableInteractionSource, shape: Shape): Modifier = composed {
    val focused by interaction.collectIsFocusedAsState()
    val ring by animateColorAsState(
        if (focused) BagColors.brand else Color.Transparent,
        tween(120, easing = BagMotion.standard),
    )
    // The ring here is 2.5dp, a little thicker than the 2dp ring in bagClickable.
    border(2.5.dp, ring, shape)
}

/** Show the hand cursor on hover when [enabled]. */
fun Modifier.handCursor(enabled: Boolean = true): Modifier =
    if (enabled) pointerHoverIcon(PointerIcon.Hand) else this
