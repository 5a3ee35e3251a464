/*
 * Keeps two fixed composable lambdas for the import screen, created once in an object and reused
 * on every recomposition.
 */
package pro.zenridor.bag.presentation.import_

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr

object ComposableSingletonsImportScreenKt {
    /**
     * Placeholder row with translated text in the hint colour.
     */
    val emptyRowLambda: @Composable () -> Unit = {
        BagRow(
            title = tr("Пока пусто. Добавьте конфиг выше."),
            titleColor = BagColors.hint,
        )
    }

    /**
     * Key icon at 20 dp, tinted with the same hint colour.
     */
    val iconLambda: @Composable () -> Unit = {
        BagIcon(
            icon = BagIcons.Key,
            size = 20.dp,
            tint = BagColors.hint,
        )
    }
}
