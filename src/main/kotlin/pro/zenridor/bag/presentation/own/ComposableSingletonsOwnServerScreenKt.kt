package pro.zenridor.bag.presentation.own

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr

/**
 * Строка «SOCKS выключен».
 */
@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
val `lambda-550006296`: @Composable () -> Unit = {
  BagRow(tr("SOCKS выключен"), null)
}
