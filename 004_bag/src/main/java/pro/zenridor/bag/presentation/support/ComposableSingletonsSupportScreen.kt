/*
 * Keeps three composable lambdas as single shared values. The two with a LazyItemScope receiver
 * show fixed hint texts as lazy list items, and the third draws a blue BagPlate with the Hash
 * icon.
 */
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

object `ComposableSingletons$SupportScreenKt` {
    /**
     * Hint item with 8 dp vertical padding and no item animation, unlike the item below.
     */
    internal val `lambda$-1210966513`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = tr("Напишите, что случилось. Ответим здесь, обычно за минуту."),
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                style = BagTypography.hint,
            )
        }

    /**
     * animateItem is available only through the LazyItemScope receiver, so this item animates when
     * it is placed, appears or leaves the list.
     */
    internal val `lambda$790331320`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = tr("Поддержка пишет…"),
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp).animateItem(),
                style = BagTypography.hint,
            )
        }

    internal val `lambda$-1620760855`: @Composable () -> Unit = {
        BagPlate(
            icon = BagIcons.Hash,
            tint = BagColors.blue,
        )
    }
}
