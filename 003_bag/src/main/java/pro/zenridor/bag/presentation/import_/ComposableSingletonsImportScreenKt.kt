/*
 * Holds two shared composable lambdas for the import screen: a hint-coloured empty-state row with
 * a translated label, and a 20 dp key icon. Each getter returns the stored lambda, so callers
 * reuse one instance.
 */
package pro.zenridor.bag.presentation.import_

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr

object `ComposableSingletons$ImportScreenKt` {
    private var emptyRow: @Composable () -> Unit = {
        BagRow(tr("Пока пусто. Добавьте конфиг выше."), labelColor = BagColors.hint)
    }

    private var keyIcon: @Composable () -> Unit = {
        BagIcon(BagIcons.Key, 20.dp, BagColors.hint)
    }

    internal val `lambda$-265297162` get() = emptyRow

    internal val `lambda$-1971494550` get() = keyIcon
}
