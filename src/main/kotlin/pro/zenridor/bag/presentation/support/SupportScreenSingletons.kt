/*
 * Keeps three composable lambdas for the support screen as single instances: a blue Hash plate and
 * two hint texts for lazy list items, each passed through tr before display.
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

internal object SupportScreenSingletons {
    val hashPlateLambda: @Composable () -> Unit = {
        BagPlate(
            BagIcons.Hash,
            BagColors.blue,
        )
    }
    val writeHintItemLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Напишите, что случилось. Ответим здесь, обычно за минуту."),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp), style = BagTypography.hint,
        )
    }
    /**
     * Unlike the write hint, this item adds animateItem, so the list animates it as it appears,
     * leaves or moves; that modifier is why it needs the LazyItemScope receiver.
     */
    val supportItemLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp).animateItem(),
            text = tr("Поддержка пишет…"),
            style = BagTypography.hint,
        )
    }
}
