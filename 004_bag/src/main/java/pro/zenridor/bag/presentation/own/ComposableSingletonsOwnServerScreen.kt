/*
 * Holds one shared composable lambda that draws a BagRow whose title is a fixed text passed
 * through tr, with no sub line.
 */
package pro.zenridor.bag.presentation.own

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr

object `ComposableSingletons$OwnServerScreenKt` {
    internal val `lambda$-550006296`: @Composable () -> Unit = {
        BagRow(
            title = tr("SOCKS выключен"),
            sub = null,
        )
    }
}
