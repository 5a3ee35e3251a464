/*
 * Builds the settings screen body as titled groups of rows, each group followed by a 16 dp spacer,
 * plus a read-only device-name row. The editable rows get the same saver, tunnel controller,
 * coroutine scope and mutable settings, error and sheet states. This lets every row work against
 * one shared settings snapshot and error slot. Which rows appear depends on the platform flag, the
 * device permission checks and the tunnel's dpi value.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Tunnel, packet, Android and network settings groups shown inside one lazy-list item. */
@Composable
private fun LazyItemScope.settingsGroups(
    tunnel: Tunnel,
    android: Boolean,
    lanProxy: LanProxy,
    device: DevicePermissions,
    statusState: androidx.compose.runtime.State<Status?>,
    saver: Saver,
    tunnelController: ApiTunnelController,
    scope: CoroutineScope,
    blue: Color,
    teal: Color,
    orange: Color,
    purple: Color,
    grey: Color,
    settings: Settings,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String?>,
    sheetState: MutableState<Boolean>,
    prefs: UiPrefs,
    onDns: () -> Unit,
    onMultihop: () -> Unit,
    onOverrides: () -> Unit,
    onLanProxy: () -> Unit,
    onLogs: () -> Unit,
    onImport: () -> Unit,
) {
    // ---- ПОДКЛЮЧЕНИЕ ----
    Text(
        tr("Меняйте, только если знаете зачем: BAG сам подбирает эти значения. " +
            "Настройки туннеля применяются при следующем подключении."),
        style = BagTypography.hint, modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 12.dp),
    )
    // This group always has the same seven rows in this order. Each row is handed to BagGroup as a
    // composable lambda rather than emitted directly here.
    BagGroup(tr("ПОДКЛЮЧЕНИЕ"), items = listOf(
        {
            TransportRow(tunnel, saver, tunnelController, scope, blue, settingsState, errorState, sheetState)
        },
        {
            // This row and the next get only the tunnel, a callback and a colour, with no saver or
            // shared state, so any action they take goes through the passed callback.
            STUNRow(tunnel, onDns, blue)
        },
        {
            DTLSRow(tunnel, onMultihop, blue)
        },
        {
            // This row gets no sheetState, unlike most rows around it.
            TlsFakeRow(saver, tunnelController, scope, tunnel, blue, settingsState, errorState)
        },
        {
            NfctRow(tunnel, saver, tunnelController, scope, blue, settingsState, errorState, sheetState)
        },
        {
            DpiProfileRow(tunnel, saver, tunnelController, scope, blue, settingsState, errorState, sheetState)
        },
        {
            // This row also gets no sheetState.
            TfoRow(tunnel, saver, tunnelController, scope, blue, settingsState, errorState)
        },
    ))
    Spacer(Modifier.height(16.dp))

    // ---- ПАКЕТЫ ----
    BagGroup(tr("ПАКЕТЫ"), items = buildList {
        add {
            // NoiseRow is added unconditionally, so this group is never empty.
            NoiseRow(tunnel, saver, tunnelController, scope, blue, settingsState, errorState, sheetState)
        }
        // The four rows below are added only when dpi is anything other than the exact string
        // "off". For example, dpi = "off" leaves a one-row group holding only NoiseRow.
        if (tunnel.dpi != "off") {
            add { DpiDelayRow(tunnel, saver, tunnelController, scope, blue, settingsState, errorState, sheetState) }
            add { DpiHostsRow(tunnel, saver, tunnelController, scope, blue, settingsState, errorState, sheetState) }
            add { DpiRstWindowRow(tunnel, saver, tunnelController, scope, blue, settingsState, errorState, sheetState) }
            // QuicAbortRow is the only row in this group without sheetState.
            add { QuicAbortRow(tunnel, saver, tunnelController, scope, blue, settingsState, errorState) }
        }
    })
    Spacer(Modifier.height(16.dp))

    // ---- ANDROID ----
    if (android) {
        BagGroup(tr("ANDROID"), items = buildList {
            // The VPN settings row appears only when the device reports that screen can be opened.
            if (device.canOpenVpnSettings) add { VpnSettingRow(device, orange) }
            // Exactly one of the notification row and the battery optimisation row is shown. For
            // example, canOpenNotificationChannel = false adds the battery row instead.
            if (device.canOpenNotificationChannel) {
                add { NotificationRow(device, orange) }
            } else {
                add {
                    // The battery row takes the whole settings object and the save pipeline rather
                    // than the tunnel.
                    BatteryOptimizationRow(settings, saver, tunnelController, scope, orange, settingsState, errorState)
                }
            }
            // These two rows are always present, so the Android group has between three and four
            // rows.
            add { aggressivenessRow(statusState, grey) }
            add { LanProxyDeviceRow(statusState) }
        })
        Spacer(Modifier.height(16.dp))
    }

    // ---- СВОИ СЕРВЕРЫ ----
    BagGroup(tr("СВОИ СЕРВЕРЫ И СЕТЬ"), items = buildList {
        add { ImportActionRow(onImport, blue) }
        add { OverridesActionRow(onOverrides, blue) }
        add { LanProxyActionRow(lanProxy, onLanProxy, statusState, teal) }
        add { UiPrefsRow(prefs, purple) }
        // The diagnostics row is the desktop counterpart of the Android group and appears only
        // when android is false.
        if (!android) add { DesktopDiagnosticsRow(onLogs, grey) }
    })
    Spacer(Modifier.height(16.dp))
}

/** Laptop icon plate used by the device name row. */
@Composable
private fun laptopPlate(grey: Color) {
    BagPlate(BagIcons.Laptop, grey)
}

/** Read-only row with the device name from the current status. */
@Composable
private fun DeviceNameRow(statusState: androidx.compose.runtime.State<Status?>, grey: Color) {
    val status = settingsStatus(statusState)
    // An empty device name is treated the same as a missing status or device, and both show the
    // translated placeholder.
    val deviceName = status?.device?.takeIf { it.isNotEmpty() } ?: tr("не задано")
    BagRow(
        title = tr("Название устройства"),
        subtitle = deviceName,
        icon = { laptopPlate(grey) },
    )
}
