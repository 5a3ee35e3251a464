/*
 * Settings page that reads the background service's settings once on first composition and writes
 * changes to the hide-notification flag back through the same withDaemon(saver, tunnel) path. A
 * successful read or write replaces the settings state, and a failure stores errText in error,
 * which then shows as an extra row. Device name and ID come from a separately collected status
 * view model, and two rows only hand off to system screens through DevicePermissions.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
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

@Composable
fun SettingsScreen(
    factory: BagViewModelFactory,
    auth: AuthRepository,
    device: DevicePermissions,
    onPaymentError: (String) -> Unit,
    onLogout: () -> Unit
) {
    val saver = factory.saver
    val tunnel = factory.tunnel
    val scope = rememberCoroutineScope()
    val orange = BagTheme.colors.orange
    val grey = BagTheme.colors.grey

    // Stays null until the service's settings are read, so the hide switch reads as off until then.
    var settings by remember { mutableStateOf<Settings?>(null) }
    // An empty string means no error; any other text makes the error row below appear.
    var error by remember { mutableStateOf("") }
    // The Unit key runs the read once while the screen stays composed, so a failed read is not
    // retried here and settings stays null.
    LaunchedEffect(Unit) {
        runCatching { withDaemon(saver, tunnel) { it.settings() } }
            .onSuccess { settings = it }
            .onFailure { error = errText(it) }
    }

    // The fixed key returns the same view model instance for this owner, and status is null until
    // it emits.
    val statusVm: DaemonStatusViewModel = viewModel(
        key = "settings-status",
        factory = DaemonStatusViewModel.Factory,
    )
    val status: Status? by statusVm.state.collectAsState()

    // The coroutine runs in the composition scope, so leaving the screen cancels it. On failure,
    // settings keeps its last value, so the switch falls back to the previous state.
    fun update(u: SettingsUpdate) {
        scope.launch {
            runCatching { withDaemon(saver, tunnel) { it.updateSettings(u) } }
                .onSuccess { settings = it; error = "" }
                .onFailure { error = errText(it) }
        }
    }

    PageColumn {
        BagGroup(Icons.Filled.Settings, tr("Настройки")) {
            BagRow(
                title = tr("Весь трафик только через туннель"),
                subtitle = null,
                leading  = { BagPlate(Icons.Filled.Shield, orange) },
                control  = { BagNavChevron() },
                onClick  = { device.openVpnSettings() },
            )
            BagRow(
                title = tr("Уведомление службы"),
                subtitle = null,
                leading = { BagPlate(BagIcons.Info, orange) },
                control = { BagNavChevron() },
                onClick = { device.openNotificationChannel() },
            )
            // The row click and the switch inside it both send the same hideNotification update,
            // so tapping either one changes the same setting.
            val onHideNotificationClick = remember(saver, tunnel, scope) {
                { hide: Boolean ->
                    update(SettingsUpdate(hideNotification = hide))
                }
            }
            BagRow(
                title = tr("Свернуть уведомление"),
                subtitle = null,
                leading = { BagPlate(BagIcons.Info, orange) },
                control = {
                    val switchValue = settings?.hideNotification == true
                    val onSwitchChange = remember(saver, tunnel, scope) {
                        { checked: Boolean -> update(SettingsUpdate(hideNotification = checked)) }
                    }
                    BagSwitch(switchValue, onCheckedChange = onSwitchChange)
                },
                onClick = toggleOf(settings?.hideNotification == true, onCheckedChange = onHideNotificationClick),)
            if (error.isNotEmpty()) {
                BagRow(title = error,
                    subtitle = null,
                    leading  = { BagPlate(BagIcons.Info, orange) },
                )
            }
            // A null status, a null device or an empty device name all show the placeholder text.
            // For example, a device of "" is caught by ifEmpty, and a null device is caught by the
            // elvis.
            BagRow(title = tr("Название устройства"),
                subtitle = status?.device?.ifEmpty { tr("не задано") } ?: tr("не задано"),
                leading  = { BagPlate(BagIcons.Laptop, grey) },
            )

            // Until status carries an hwid, an empty string is copied.
            CopyRow(tr("ID устройства"), status?.hwid ?: "")
        }
    }
}
