/*
 * Two private composables share the hint colour: a text row whose Russian literal is passed
 * through tr, and a 20 dp key icon.
 */
package pro.zenridor.bag.presentation.import_

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr

@Composable
private fun EmptyImportHint() = BagRow(
    title = tr("Пока пусто. Добавьте конфиг выше."),
    color = BagColors.hint,
)

@Composable
private fun EmptyImportIcon() = BagIcon(BagIcons.Key, 20.dp, BagColors.hint)
