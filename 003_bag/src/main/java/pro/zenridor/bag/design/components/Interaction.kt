/*
 * Adds shared pointer feedback to any element: one interaction source feeds hover and press state,
 * which drive an animated background tint and an optional press scale. A lighter helper gives only
 * the hand cursor.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
 * The Bag click contract: hover → bg alpha→6%, active → bg→12%, disabled → no
 * background and no click handling. Pair [press] = true for the CTA press transform (scale .97).
 * Only color/transform are animated (120ms standard).
 */
fun Modifier.bagClickable(
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(10.dp),
    tint: Color = BagColors.brand,
    press: Boolean = false,
    onClick: () -> Unit,
): Modifier = composed {
    // Remembered inside composed, so each modified element keeps its own source across
    // recompositions. Both hoverable and clickable report into it, which keeps the hovered and
    // pressed flags below in step with them.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()

    // Pressed is checked before hovered, so pressing a hovered item shows 12% rather than 6%.
    // Disabled resolves to transparent even if the flags are still set.
    val bg by animateColorAsState(
        targetValue = when {
            !enabled -> Color.Transparent
            pressed -> tint.copy(alpha = 0.12f)
            hovered -> tint.copy(alpha = 0.06f)
            else -> Color.Transparent
        },
        animationSpec = tween(120, easing = BagMotion.standard),
    )
    // Leaves 1 only when press is on. For example, with press true and the pointer held down,
    // scale animates from 1 to 0.97 over 120ms and returns when released.
    val scale by animateFloatAsState(
        targetValue = if (press && pressed && enabled) 0.97f else 1f,
        animationSpec = tween(120, easing = BagMotion.standard),
    )

    // graphicsLayer comes first so the clip and tint scale together. Clip before drawBehind keeps
    // the tint inside the shape. indication = null because drawBehind supplies the feedback. When
    // disabled, hoverable and clickable are left out, so no hover, press or click events occur.
    this
        .then(if (press) Modifier.graphicsLayer { scaleX = scale; scaleY = scale } else Modifier)
        .clip(shape)
        .then(
            if (enabled) Modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .hoverable(interaction)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            else Modifier
        )
        .drawBehind { drawRect(color = bg) }
}

/** Hand cursor for inert surfaces (tabs, chips) that only need the pointer affordance. */
fun Modifier.handCursor(enabled: Boolean = true): Modifier =
    if (enabled) pointerHoverIcon(PointerIcon.Hand) else this
