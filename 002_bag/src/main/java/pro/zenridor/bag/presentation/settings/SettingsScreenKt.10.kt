/*
 * Builds rows for the settings screen. The VPN and service-notification rows open Android system
 * settings through DevicePermissions. The collapse-notification row changes hideNotification from
 * both its trailing switch and a tap on the row. Each path sends a SettingsUpdate carrying only
 * that field to update, along with the same saver, tunnel, scope and three state holders. The
 * small icon helpers wrap BagPlate with the caller's orange tint.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Lock icon plate for vpnRow; the tint comes from the caller rather than being fixed here.
 */
@Composable
private fun lockIconPlate(orange: Color) = BagPlate(BagIcons.Lock, orange)

// ➜ Postura VPN: «всё через туннель» — ведёт в системные настройки Android.
@Composable
private fun vpnRow(device: DevicePermissions, orange: Color) = BagRow(
    title = tr("Весь трафик только через туннель"),
    subtitle = tr("Постоянный туннель и блокировка без него — в настройках Android"),
    icon = { lockIconPlate(orange) },
    trailing = { BagChevron() },
    onClick = { device.openVpnSettings() },
)

/**
 * Info icon plate drawn as the leading icon of notificationRow.
 */
@Composable
private fun infoIconPlate(orange: Color) = BagPlate(BagIcons.Info, orange)

// ─── УВЕДОМЛЕНИЯ ────────────────────────────────────────────────────────────
// ➜ УВЕДОМЛЕНИЯ службы — открывает системные настройки канала Android.
@Composable
private fun notificationRow(device: DevicePermissions, orange: Color) = BagRow(
    title = tr("Уведомление службы"),
    subtitle = null,
    icon = { infoIconPlate(orange) },
    trailing = { BagChevron() },
    onClick = { device.openNotificationChannel() },
)

/**
 * Despite its name, this renders the switch at the trailing end of hideNotificationRow. It shows
 * off while settings is still null. Each change calls update with only hideNotification set, so
 * other settings fields stay untouched. The row's onClick repeats this same call, so both paths
 * must keep the same arguments.
 */
@Composable
private fun notificationIconPlate(
    settings: Settings?,
    saver: Saver,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
    policyDelegate: MutableState<PolicyModel?>,
) = BagSwitch(
    checked = settings?.hideNotification ?: false,
    onChange = { enabled ->
        update(saver, settingsDelegate, tunnel, scope, errorDelegate, policyDelegate, SettingsUpdate(hideNotification = enabled))
    },
)

/**
 * Builds the same info plate as infoIconPlate, used here as the icon of hideNotificationRow.
 */
@Composable
private fun resetNotificationIconPlate(orange: Color) =
    BagPlate(BagIcons.Info, orange)

// ➜ Свернуть уведомление: и переключатель, и нажатие на строку меняют hideNotification.
@Composable
private fun hideNotificationRow(
    settings: Settings?,
    saver: Saver,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    orange: Color,
    settingsDelegate: MutableState<Settings?>,
    errorDelegate: MutableState<String?>,
    policyDelegate: MutableState<PolicyModel?>,
) = BagRow(
    title = tr("Свернуть уведомление"),
    subtitle = null,
    icon = { resetNotificationIconPlate(orange) },
    trailing = {
        notificationIconPlate(settings, saver, tunnel, scope, settingsDelegate, errorDelegate, policyDelegate)
    },
    onClick = toggleOf(settings?.hideNotification ?: false) { enabled ->
        update(saver, settingsDelegate, tunnel, scope, errorDelegate, policyDelegate, SettingsUpdate(hideNotification = enabled))
    },
)
