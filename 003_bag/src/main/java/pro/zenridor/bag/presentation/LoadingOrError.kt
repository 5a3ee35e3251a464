/*
 * Shows a padded, full-width column with a localized loading hint until an error message is
 * supplied. From then on it shows a danger-colored notice whose retry button calls the caller's
 * callback.
 */
package pro.zenridor.bag.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.l10n.tr

/** Loading hint, or an error notice with a retry action when [error] is set. */
@Composable
fun LoadingOrError(
    error: String?,
    onRetry: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
    ) {
        // Only the null check picks the branch. Any non-null message, whatever its text, shows the
        // notice, and null means the load is still running.
        if (error != null) {
            BagNotice(error, BagColors.danger, BagIcons.XCircle, tr("Повторить"), onRetry)
        } else {
            Text(tr("Загружаю…"), Modifier.padding(8.dp), style = BagTypography.hint)
        }
    }
}
