/*
 * Renders one BagRow titled with the text passed through tr, with null as the row's second
 * argument.
 */
package pro.zenridor.bag.presentation.own

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr

@Composable
fun SocksDisabledRow() {
    BagRow(
        title = tr("SOCKS выключен"),
        null,
    )
}
