/*
 * Shows a full-width padded column holding either an error notice with a retry button or, when
 * there is no error, a loading hint.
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

/** Загрузка или ошибка с кнопкой повтора. */
@Composable
internal fun LoadingOrError(
    error: String?,
    onRetry: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
    ) {
        // Only null selects the loading branch, so any non-null error text replaces the loading
        // hint.
        if (error != null) {
            // The error text is shown as given, while the button label goes through tr; pressing
            // the button calls onRetry directly.
            BagNotice(
                text = error,
                color = BagColors.danger,
                icon = BagIcons.XCircle,
                buttonLabel = tr("Повторить"),
                onButtonClick = onRetry,
            )
        } else {
            Text(tr("Загружаю…"), style = BagTypography.hint, modifier = Modifier.padding(8.dp))
        }
    }
}
