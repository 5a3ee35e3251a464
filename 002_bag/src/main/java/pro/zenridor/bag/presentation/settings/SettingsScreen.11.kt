package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.deviceModel
import pro.zenridor.bag.platform.osName
import pro.zenridor.bag.platform.osVersion

/** Строка «Название устройства»; пустое имя показывается как «не задано». */
@Composable
private fun DeviceNameRow(status: State<Status?>, grey: Color) {
    // A null status and an empty name both fall back to the "not set" label.
    BagRow(
        tr("Название устройства"),
        status.value?.device?.ifEmpty { null } ?: tr("не задано"),
        { DeviceNamePlate(grey) },
    )
}

@Composable
private fun DeviceModelPlate(grey: Color) {
    BagPlate(BagIcons.Laptop, grey)
}

@Composable
private fun DeviceModelRow(grey: Color) {
    BagRow(tr("Устройство"), deviceModel, { DeviceModelPlate(grey) })
}

@Composable
private fun SystemPlate(grey: Color) {
    BagPlate(BagIcons.Settings, grey)
}

/** Строка с именем ОС в заголовке и её версией в значении. */
@Composable
private fun SystemRow(grey: Color) {
    BagRow(osName, osVersion.ifEmpty { "—" }, { SystemPlate(grey) })
}

@Composable
private fun AppVersionPlate(grey: Color) {
    BagPlate(BagIcons.Info, grey)
}

@Composable
private fun AppVersionRow(status: State<Status?>, grey: Color) {
    // Shows the part of the version before the first '-', so "1.2.3-beta" becomes "1.2.3". A null
    // status, or a version starting with '-' (which leaves an empty string), shows "—".
    BagRow(
        tr("Версия"),
        // Только номер версии, без суффикса после «-».
        status.value?.version?.substringBefore('-')?.ifEmpty { null } ?: "—",
        { AppVersionPlate(grey) },
    )
}

@Composable
private fun CoreVersionPlate(grey: Color) {
    BagPlate(BagIcons.Gauge, grey)
}

@Composable
private fun CoreVersionRow(status: State<Status?>, grey: Color) {
    // Reads the same version field as the app row but shows it whole, suffix included.
    BagRow(
        tr("Ядро"),
        status.value?.version?.ifEmpty { null } ?: "—",
        { CoreVersionPlate(grey) },
    )
}

@Composable
private fun AccountIdRow(status: State<Status?>) {
    // With no status or subscription, CopyRow gets an empty string, not null.
    CopyRow(tr("ID аккаунта"), status.value?.subscription?.id ?: "")
}

@Composable
private fun DeviceIdRow(status: State<Status?>) {
    CopyRow(tr("ID устройства"), status.value?.hwid ?: "")
}

@Composable
private fun LockPlate(grey: Color) {
    BagPlate(BagIcons.Lock, grey)
}
