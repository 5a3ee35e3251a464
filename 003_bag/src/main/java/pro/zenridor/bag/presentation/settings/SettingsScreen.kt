package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagSpacer
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.BackStep

// Asks for confirmation before expanding the advanced settings section.
@Composable
private fun AdvancedGate() {
    // Held with remember, so it survives recomposition but starts again as false when this
    // composable leaves and re-enters composition.
    var asking by remember { mutableStateOf(false) }
    // While the confirmation shows, the BackStep callback closes it by clearing asking rather than
    // leaving the screen.
    BackStep(enabled = asking) { asking = false }
    if (asking) {
        // Confirming clears asking and sets the shared SettingsUi.expanded flag, so other code
        // that reads that flag can react to the advanced section being opened.
        BagNotice(
            tr("Этот раздел для опытных пользователей: протоколы, DNS, пакеты, " +
               "свои серверы. Неверные значения могут помешать подключению. Открыть?"),
            accent = BagColors.Warn, icon = BagIcons.Warning,
            actionLabel = tr("Открыть"),
            onAction = { asking = false; SettingsUi.expanded = true },
        )
        // Declining only clears asking and leaves SettingsUi.expanded unchanged.
        BagTextButton(tr("Не открывать"), onClick = { asking = false })
    } else {
        BagCard(modifier = Modifier.fillMaxWidth()) {
            IconRow(BagColors.Warn, BagIcons.Warning, tr("Продвинутые настройки"),
                    tr("Для опытных пользователей"))
            BagSpacer(12.dp)
            // The Row is there so the button can take the full width through weight(1f).
            Row {
                BagButton(tr("Понятно, открыть"),
                    onClick = { asking = true }, modifier = Modifier.weight(1f))
            }
        }
    }
}
