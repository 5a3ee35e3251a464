package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

// This file holds one section of the settings screen's top-level helpers: the VPN protection
// rows, the link-another-device row, the invite row and the permissions row. The members below
// are declared elsewhere in the same file and are used here:
//   private fun settingsScreenStatus(statusState: State<Status>): Status?
//   @Composable private fun orangeSlot(orange: Long)
//   private fun onDeviceSwitchChanged(device: DevicePermissions, checked: Boolean)
//   updateSettings(saver, settingsState, tunnel, scope, errorState, policyState, update)
@Composable
private fun protectionRows(
    android: Boolean,
    device: DevicePermissions,
    settings: Settings?,
    saver: Saver,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    statusState: State<Status?>,
    orange: Long,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String?>,
    policyState: MutableState<DefaultRoutePolicy?>,
) {
    if (android) {
        // Android: kill switch здесь — это «Постоянное VPN-соединение» системы.
        val on = settingsScreenStatus(statusState)?.lockdown ?: false
        // The switch only mirrors the system lockdown state; changing it hands off to the device
        // instead of the app's settings. Where VPN settings can't be opened, both the switch and
        // the row tap do nothing, so the row is read-only.
        val canOpen = device.canOpenVpnSettings
        // The subtitle follows the status's lockdown flag, so a null status shows protection as
        // off.
        BagRow(
            title = tr("Защита при обрыве"),
            subtitle = if (on) {
                tr("Включена в настройках Android")
            } else {
                tr("Выключена — включите в настройках Android")
            },
            leading = { orangeSlot(orange) },
            trailing = {
                BagSwitch(
                    checked = on,
                    enabled = canOpen,
                    onCheckedChange = { onDeviceSwitchChanged(device, it) },
                )
            },
            onClick = { if (canOpen) device.openVpnSettings() },
        )
    } else {
        // Desktop: реальный наш kill switch.
        val ks = settings?.killSwitch ?: true
        // While settings are still null, the row shows protection as on. The switch and a row tap
        // send the same update, with only killSwitch set, so the two paths can't disagree.
        BagRow(
            title = tr("Защита при обрыве"),
            subtitle = if (ks) {
                tr("Если туннель оборвётся, интернет встанет на паузу")
            } else {
                tr("Выключена: при обрыве интернет пойдёт напрямую")
            },
            leading = { BagPlate(icon = BagIcons.Shield, orange = orange) },
            trailing = { BagSwitch(checked = ks, onCheckedChange = { v: Boolean -> updateSettings(saver, settingsState,tunnel, scope, errorState, policyState, SettingsUpdate(killSwitch = v)) }) },
            onClick = toggleOf(ks) { v -> updateSettings(saver, settingsState,tunnel, scope, errorState, policyState, SettingsUpdate(killSwitch = v)) },
        )
    }
}

@Composable
private fun linkTvRow(onLinkTv: () -> Unit, teal: Long) {
    // The teal colour goes through the plate's orange parameter, so this row keeps the same plate
    // look in a different colour.
    BagRow(
        title = tr("Подключить другое устройство"),
        subtitle = tr("Телефон, телевизор или компьютер по QR"),
        leading = { BagPlate(icon = BagIcons.Apps, orange = teal) },
        trailing = { Chevron() },
        onClick = onLinkTv,
    )
}

@Composable
private fun inviteRow(onInvite: () -> Unit) {
    BagRow(
        title = tr("Пригласить друга"),
        subtitle = tr("Ссылка и QR-код для друга"),
        leading = { BagGlyph(char = "✦", size = 18.sp, color = BagBrand.Orange) },
        trailing = { BagGlyph(char = "⌄", size = 16.sp, color = BagBrand.InkDim) },
        onClick = onInvite,
    )
}

@Composable
private fun permissionsRow(device: DevicePermissions) {
    PermissionsRow(device)
}
