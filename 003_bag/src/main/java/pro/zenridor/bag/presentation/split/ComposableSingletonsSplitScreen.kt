/*
 * Holds two fixed composable lambdas, each drawing a blue BagPlate: one shows the Split icon and
 * the other shows the Globe icon.
 */
package pro.zenridor.bag.presentation.split

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagIcons

// Icon plates shown on the split screen.
object `ComposableSingletons$SplitScreenKt` {
    internal val `lambda$1512821432`: @Composable () -> Unit = {
        BagPlate(BagIcons.Split, BagColors.Blue)
    }

    /**
     * Same plate style as the lambda above; only the icon differs.
     */
    internal val `lambda$_722223367`: @Composable () -> Unit = {
        BagPlate(BagIcons.Globe, BagColors.Blue)
    }
}
