/*
 * Keeps two composable lambdas as single shared values. Both draw a BagPlate tinted BagColors.blue
 * and differ only in the icon, Split or Globe.
 */
package pro.zenridor.bag.presentation.split

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

object `ComposableSingletons$SplitScreenKt` {
    internal val `lambda$-91182441`: @Composable () -> Unit = {
        BagPlate(
            icon = BagIcons.Split,
            tint = BagColors.blue,
        )
    }

    internal val `lambda$1968740056`: @Composable () -> Unit = {
        BagPlate(
            icon = BagIcons.Globe,
            tint = BagColors.blue,
        )
    }
}
