/*
 * Holds one composable lambda, created once and shared by every use, which passes the Info icon
 * and the blue color to BagPlate.
 */
package pro.zenridor.bag.presentation.bugreport

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

internal object `ComposableSingletons$BugReportScreenKt` {
    internal val `lambda$-1476160844`: @Composable () -> Unit =
        @Composable {
            BagPlate(BagIcons.Info, BagColors.blue)
        }
}
