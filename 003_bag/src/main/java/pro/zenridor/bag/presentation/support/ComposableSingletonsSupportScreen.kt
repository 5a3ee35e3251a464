/*
 * Holds three fixed composable lambdas. One draws a blue BagPlate with the Hash icon. The other
 * two render hint-styled Text as lazy list content, with their wording passed through tr.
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
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.l10n.tr

// Icon plate and chat hints shown on the support screen.
object `ComposableSingletons$SupportScreenKt` {
    /**
     * The LazyItemScope receiver means this can only run as the content of a lazy list item.
     */
    internal val `lambda$_1210966513`: @Composable LazyItemScope.() -> Unit = {
        Text(text = tr("Напишите, что случилось. Ответим здесь, обычно за минуту."), modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp), style = BagTypography.hint)
    }

    internal val `lambda$_1620760855`: @Composable () -> Unit = {
        BagPlate(BagIcons.Hash, BagColors.Blue)
    }

    /**
     * animateItem, taken from LazyItemScope, animates this line as it enters, leaves or moves in
     * the list. Its vertical padding of 2.dp is tighter than the 8.dp on the intro hint.
     */
    internal val `lambda$790331320`: @Composable LazyItemScope.() -> Unit = {
        Text(text = tr("Поддержка пишет…"), modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp).animateItem(), style = BagTypography.hint)
    }
}
