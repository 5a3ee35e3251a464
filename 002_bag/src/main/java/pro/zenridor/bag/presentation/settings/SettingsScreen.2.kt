package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagDialog
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagText
import pro.zenridor.bag.design.components.BagTone
import pro.zenridor.bag.design.theme.BagTextStyles
import pro.zenridor.bag.l10n.tr

/** Раскрывающийся блок расширенных настроек. */
@Composable
private fun AdvancedGate() {
    // Only the dialog flag is kept here, and plain remember drops it when the composition is
    // recreated. The expanded state itself lives in SettingsUi.
    val asking = remember { mutableStateOf(false) }
    // Both confirm and dismiss clear the flag, so the dialog closes either way. Only confirm
    // actually expands.
    if (asking.value) {
        // Предупреждение перед раскрытием расширенных настроек.
        BagDialog(
            tone = BagTone.Warning, icon = BagIcons.Settings,
            title = tr("Расширенные настройки"),
            message = tr("Этот раздел для опытных пользователей: протоколы, DNS, пакеты, свои серверы. Неверные значения могут помешать подключению."),
            confirmLabel = tr("Открыть"),
            onConfirm = {
                asking.value = false
                SettingsUi.setExpanded(true)
            },
            onDismiss = { asking.value = false },
        )
    }
    BagCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.plus(Modifier.fillMaxWidth())) {
                BagText(tr("Расширенные настройки"), BagTextStyles.h3)
                BagText(
                    tr("Протоколы, DNS, пакеты и свои сервера. Для опытных."),
                    BagTextStyles.caption,
                )
            }
            // The label is chosen from SettingsUi.isExpanded on each composition, so it follows
            // whatever value SettingsUi holds.
            BagButton(
                if (SettingsUi.isExpanded) tr("Свернуть") else tr("Показать"),
                onClick = {
                    // Сворачивать можно сразу, раскрытие требует подтверждения.
                    if (SettingsUi.isExpanded) SettingsUi.setExpanded(false) else asking.value = true
                },
            )
        }
    }
}
