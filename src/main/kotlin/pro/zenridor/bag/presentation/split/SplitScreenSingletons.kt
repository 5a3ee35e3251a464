/*
 * Holds two composable lambdas, each drawing a BagPlate in BagColors.blue, one with the Split icon
 * and one with the Globe icon, created once so screens share the same instances.
 */
package pro.zenridor.bag.presentation.split

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

// Stateless composable lambdas shared by the split screen.
internal object SplitScreenSingletons {
    val splitPlateLambda: @Composable () -> Unit = {
        BagPlate(
            BagIcons.Split,
            BagColors.blue,
        )
    }
    val globePlateLambda: @Composable () -> Unit = {
        BagPlate(
            BagIcons.Globe,
            BagColors.blue,
        )
    }
}
