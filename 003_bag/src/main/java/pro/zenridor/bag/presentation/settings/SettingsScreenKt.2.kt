/*
 * Private composables for the settings screen: a kill-switch toggle, a LAN-access toggle, a
 * game-mode row that navigates, and the tinted icon plates they use. Toggle rows read their state
 * from the nullable Settings snapshot. They send changes, together with settingsState and
 * errorState, to updateSettings or onKillSwitchChanged on the given scope.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Tunnel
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
 * While settings is null the kill switch shows as on. The switch sends changes through
 * onKillSwitchChanged, while tapping the row sends SettingsUpdate(killSwitch) straight to
 * updateSettings.
 */
@Composable
private fun killSwitchRow(
    connected: Boolean,
    isAndroid: Boolean,
    settings: pro.zenridor.bag.data.api.Settings?,
    saver: Saver,
    tunnel: pro.zenridor.bag.tunnel.ApiTunnelController,
    scope: CoroutineScope,
    orange: Long,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String?>,
) {
    // The switch and the row tap can change the value only when disconnected and not on Android.
    // The subtitle appears only in the connected, non-Android case, so on Android the row is
    // locked with no subtitle.
    BagRow(
        title = tr("Защита при обрыве"),
        subtitle = if (connected && !isAndroid) tr("Меняется, когда туннель выключен") else null,
        icon = { killSwitchIcon(orange = orange) },
        trailing = {
            val onChange = remember(saver, tunnel, scope) {
                { checked: Boolean ->
                    onKillSwitchChanged(saver, settingsState, tunnel, scope, errorState, checked)
                }
            }
            BagSwitch(checked = settings?.killSwitch ?: true, enabled = !connected && !isAndroid, onCheckedChange = onChange)
        },
        onClick = toggleOf(settings?.killSwitch ?: true, !connected && !isAndroid, remember(saver, tunnel, scope) { { checked: Boolean ->
            updateSettings(saver, settingsState, tunnel, scope, errorState, SettingsUpdate(killSwitch = checked)) } }),
    )
}

/**
 * The row has a chevron instead of a switch and only calls onOpenGames; its subtitle appears only
 * while tunnel.gameMode is true.
 */
@Composable
private fun gameModeRow(
    tunnel: Tunnel,
    onOpenGames: () -> Unit,
    purple: Long,
) {
    BagRow(
        title = tr("Игровой режим"),
        subtitle = if (tunnel.gameMode) tr("Включён") else null,
        icon = { gameModeIcon(purple = purple) },
        trailing = { BagChevron() },
        onClick = onOpenGames,
    )
}

@Composable
private fun gameModeIcon(purple: Long) {
    BagPlate(icon = BagIcons.Gamepad, tint = purple)
}

/**
 * LAN access shows as off while settings is null and, unlike the kill switch, can still be changed
 * while connected.
 */
@Composable
private fun lanRow(
    connected: Boolean,
    isAndroid: Boolean,
    settings: pro.zenridor.bag.data.api.Settings?,
    saver: Saver,
    tunnel: pro.zenridor.bag.tunnel.ApiTunnelController,
    scope: CoroutineScope,
    teal: Long,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String?>,
) {
    // Each callback is remembered with saver, tunnel and scope as keys, so it is rebuilt only when
    // one of those changes; settingsState and errorState are captured but are not keys.
    BagRow(
        title = tr("Доступ к локальной сети"),
        subtitle = if (connected && !isAndroid) tr("Со следующего подключения") else null,
        icon = { lanIcon(teal = teal) },
        trailing = {
            val onChange = remember(saver, tunnel, scope) {
                { checked: Boolean ->
                    updateSettings(saver, settingsState, tunnel, scope, errorState, SettingsUpdate(lanAllowed = checked)) } }
            BagSwitch(checked = settings?.lanAllowed ?: false, onCheckedChange = onChange)
        },
        onClick = toggleOf(settings?.lanAllowed ?: false, onChange = remember(saver, tunnel, scope) { { checked: Boolean ->
            updateSettings(saver, settingsState, tunnel, scope, errorState, SettingsUpdate(lanAllowed = checked)) } }),
    )
}

@Composable
private fun permissionsRow(device: DevicePermissions) {
    PermissionsRow(device)
}

@Composable
private fun splitPlate(blue: Long) {
    BagPlate(icon = BagIcons.Split, tint = blue)
}

@Composable
private fun lanIcon(teal: Long) {
    BagPlate(icon = BagIcons.Laptop, tint = teal)
}
