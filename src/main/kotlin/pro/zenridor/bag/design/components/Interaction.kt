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
 * Единый интерактивный примитив BAG. Заменяет разбросанные
 * `clickable { }` у кликабельных плиток/строк. Одна интеракция, один источник состояния:
 *
 * • **наведение (hover)** — нежная тонирующая подложка `tint @ 6%`.
 * • **нажатие** — подложка `tint @ 12%` + лёгкое сжатие `scale(0.97)` (press).
 * • **клавиатурный фокус** — подложка `tint @ 16%` и 2-dp кольцо цвета [BagColors.brand].
 * • **курсор** — [PointerIcon.Hand] desktop.
 * • отключено (`enabled = false`) — без обратной связи, иконка «стрелка».
 *
 * [press] = true включает сжатие при нажатии.
 *
 * [color] is the same as [tint]; [haptic] asks for the same touch feedback as [press]. With
 * [bounded] = false the tint is not clipped to [shape].
 */
fun Modifier.bagClickable(
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(10.dp),
    tint: Color = BagColors.brand,
    press: Boolean = false,
    color: Color? = null,
    haptic: Boolean = false,
    bounded: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    @Suppress("NAME_SHADOWING") val tint = color ?: tint
    @Suppress("NAME_SHADOWING") val press = press || haptic
    // One source feeds hover, press, focus and the clickable itself, so every visual state
    // reflects the same interaction; remember keeps it across recompositions.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    val focused by source.collectIsFocusedAsState()
    // Shared by the ring and background so both colour changes run with the same 120 ms timing.
    val colorTween = tween<Color>(120, easing = BagMotion.standard)

    // The ring's colour is animated while its width stays fixed at 2 dp, so gaining focus never
    // changes the layout size.
    val ring by animateColorAsState(
        if (focused && enabled) BagColors.brand else Color.Transparent,
        colorTween,
    )
    val bg by animateColorAsState(
        when {
            !enabled -> Color.Transparent
            focused -> tint.copy(alpha = 0.16f)
            pressed -> tint.copy(alpha = 0.12f)
            hovered -> tint.copy(alpha = 0.06f)
            else -> Color.Transparent
        },
        colorTween,
    )
    // Scale only leaves 1 when press is requested, so plain rows never shrink.
    val scale by animateFloatAsState(
        if (press && pressed && enabled) 0.97f else 1f,
        tween(120, easing = BagMotion.standard),
    )

    // Modifier order matters: scaling applies first so it covers everything, and clip precedes
    // drawBehind so the tint fills only the shape. When disabled, hoverable and clickable are
    // absent, so the source receives no hover or press events and the default arrow cursor stays.
    this
        .then(if (press) Modifier.graphicsLayer { scaleX = scale; scaleY = scale } else Modifier)
        .then(if (bounded) Modifier.clip(shape) else Modifier)
        .then(
            if (enabled) Modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .hoverable(source)
                .clickable(interactionSource = source, indication = null, onClick = onClick)
            else Modifier,
        )
        .drawBehind { drawRect(bg) }
        .border(2.dp, ring, shape)
}

/**
 * [focusRing] — только 2.5-dp кольцо клавиатурного фокуса (без hover/press) поверх
 * кастомной поверхности с собственным [hoverable]. Для рядов, где «недоступный»
 * не совпадает с «без обратной связи» — основной
 * [bagClickable] там переключил бы hover/press в no-op при недоступности.
 */
fun Modifier.focusRing(
    interaction: MutableInteractionSource,
    shape: Shape,
): Modifier = composed {
    // The caller owns the interaction source, typically the same one passed to its own hoverable
    // or clickable.
    val focused by interaction.collectIsFocusedAsState()
    val ring by animateColorAsState(
        if (focused) BagColors.brand else Color.Transparent,
        tween(120, easing = BagMotion.standard),
    )
    // Transparent when unfocused, so the border always occupies space and focus causes no shift.
    border(2.5.dp, ring, shape)
}

/**
 * [handCursor] — только курсор «рука» поверх кастомной clickable-поверхности
 * (desktop-подсказка, что плитка кликабельна). Остальным рядам
 * курсор уже даёт [bagClickable]; эта модификация для не-[bagClickable]-поверхностей.
 */
fun Modifier.handCursor(enabled: Boolean = true): Modifier =
    if (enabled) pointerHoverIcon(PointerIcon.Hand) else this
