package pro.zenridor.bag.presentation.settings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs

@Composable
private fun BoltPlate(purple: Color) = BagPlate(BagIcons.Bolt, purple)

/** Упрощённая анимация: на слабом устройстве включена по умолчанию, пока пользователь
 *  не выбрал сам; `null` здесь = «ещё не выбирал». */
@Composable
private fun AnimationRow(prefs: UiPrefs, device: DevicePermissions, purple: Color) {
    // A stored choice always wins. With none stored, the device class decides, so a weak device
    // with no choice reads as true.
    val lite = prefs.lite ?: device.weakDevice
    // The automatic label shows only while no choice is stored. Any tap stores one through
    // chooseLite, so the label goes away even if the value stays the same.
    val sublabel = if (device.weakDevice && prefs.lite == null) tr("Включено автоматически")
                   else tr("Меньше эффектов и движения")
    // The row click is remembered per lite, so after each flip it is rebuilt and toggles from the
    // current value rather than a stale one.
    BagRow(
        title = tr("Упростить анимацию"),
        subtitle = sublabel,
        icon = { BoltPlate(purple) },
        trailing = { BagSwitch(lite, onCheckedChange = { prefs.chooseLite(it) }) },
        onClick = remember(prefs, lite) { { prefs.chooseLite(!lite) } },
    )
}

@Composable private fun LayersPlate(purple: Color) = BagPlate(BagIcons.Layers, purple)

@Composable
private fun ServerDetailsRow(prefs: UiPrefs, purple: Color) {
    // The switch and the row both write through chooseAdvanced, so either control stores the same
    // preference.
    val advanced = prefs.advanced
    BagRow(
        title = tr("Подробности серверов"),
        subtitle = tr("Протокол на плитках серверов"),
        icon = { LayersPlate(purple) },
        trailing = {
            BagSwitch(
                checked = prefs.advanced,
                onCheckedChange = remember(prefs) { { on: Boolean -> prefs.chooseAdvanced(on) } },
            )
        },
        onClick = toggleOf(advanced, onChange = remember(prefs) { { on: Boolean -> prefs.chooseAdvanced(on) } }),
    )
}

@Composable
private fun ChatSupportRow(onSupport: () -> Unit) {
    BagRow(
        title = tr("Чат с поддержкой"),
        subtitle = tr("Ответим здесь же, 10:00–23:00"),
        icon = { Icon(BagIcons.Send, null, tint = Color(0xFFFFB300)) },
        trailing = { Icon(BagIcons.ChevronRight, null) },
        onClick = onSupport,
    )
}

@Composable private fun WarningPlate(red: Color) = BagPlate(BagIcons.Warning, red)

@Composable
private fun BugReportRow(onBugReport: () -> Unit, red: Color) {
    BagRow(
        title = tr("Сообщить о проблеме"),
        subtitle = tr("Отчёт с журналом в поддержку"),
        icon = { WarningPlate(red) },
        trailing = { Icon(BagIcons.ChevronRight, null) },
        onClick = onBugReport,
    )
}

@Composable private fun GaugePlate(red: Color) = BagPlate(BagIcons.Gauge, red)
