/*
 * Holds three composable lambdas as fields of one object, so each lambda is built once, when the
 * object is first used, and every read returns that same instance. Two are LazyItemScope
 * extensions, so they can only be called as items of a lazy list. The third draws a BagPlate with
 * the hash icon tinted in the blue theme color.
 */
@file:Suppress("CyclomaticComplexMethod", "LongMethod", "LongParameterList", "UnusedPrivateMember")

package pro.zenridor.bag.presentation.support

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.l10n.tr

object ComposableSingletonsSupportScreen {
    /**
     * This is the only lambda here that calls animateItem, so the lazy list animates this item as
     * it appears, moves or leaves.
     */
    internal val inputPlaceholder: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = tr("Поддержка пишет…"),
                style = BagTypography.hint,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp).animateItem(),
            )
        }
    /**
     * It has more vertical padding than the input placeholder and is not animated.
     */
    internal val hintPlaceholder: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = tr("Напишите, что случилось. Ответим здесь, обычно за минуту."),
                style = BagTypography.hint,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                )
        }
    internal val hashPlate: @Composable (() -> Unit) =
        {
            BagPlate(BagIcons.Hash, tint = BagColors.blue)
        }
}
