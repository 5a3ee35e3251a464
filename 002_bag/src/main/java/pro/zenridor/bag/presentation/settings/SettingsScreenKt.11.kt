package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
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
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState

/** Название устройства из статуса; пустое или отсутствующее показывается как «не задано». */
@Composable
private fun DeviceNameRow(statusDelegate: State<Status?>, grey: Color) {
        // An empty device string is treated like a missing status, so both show "не задано".
        val device = settingsScreenLambda34(statusDelegate)?.device?.takeIf { it.isNotEmpty() } ?: tr("не задано")
    BagRow(tr("Название устройства"), device, { settingsScreenLambda45017Inner(grey) })
}

/** Hardware ID устройства в строке с копированием. */
@Composable
private fun HwidRow(statusDelegate: State<Status?>) {
        // With no status or hwid, an empty string is shown.
        copyRow(tr("ID устройства"), settingsScreenLambda34(statusDelegate)?.hwid ?: "")
}

/** Группы настроек туннеля; раздел ANDROID показывается только на Android. */
@Composable
private fun SettingsSection(t: Tunnel, android: Boolean, device: DevicePermissions, saver: Saver, tunnel: ApiTunnelController, scope: CoroutineScope, blue: Color, settingsDelegate: MutableState<Settings?>, errorDelegate: MutableState<String?>, policyDelegate: MutableState<String?>, sheetDelegate: MutableState<Boolean>, onDns: Function0<Unit>, onMultihop: Function0<Unit>, onImport: Function0<Unit>, onOverrides: Function0<Unit>, orange: Color, s: Settings, statusDelegate: State<Status?>, grey: Color, item: LazyItemScope) {
        val hintStyle = BagTypography.hint
    Text(tr("Меняйте, только если знаете зачем: BAG сам подбирает эти значения. Настройки туннеля применяются при следующем подключении."), style = hintStyle, modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 12.dp))
    // Rows render in list order; each lambda captures the shared delegates so any row can update
    // settings, error and policy state.
    BagGroup(tr("ПОДКЛЮЧЕНИЕ"), icon = BagIcons.Merge, rows = listOf({ settingsScreenLambda45Group0(t, saver, tunnel, scope, blue, settingsDelegate, errorDelegate, policyDelegate, sheetDelegate) }, { settingsScreenLambda45031(t, onDns, blue) }, { settingsScreenLambda45032(t, onMultihop, blue) }, { settingsScreenLambda45033(saver, tunnel, scope, t, blue, settingsDelegate, errorDelegate, policyDelegate) }, { settingsScreenLambda45034(t, saver, tunnel, scope, blue, settingsDelegate, errorDelegate, policyDelegate, sheetDelegate) }, { settingsScreenLambda45035(t, saver, tunnel, scope, blue, settingsDelegate, errorDelegate, policyDelegate, sheetDelegate) }, { settingsScreenLambda45036(t, saver, tunnel, scope, blue, settingsDelegate, errorDelegate, policyDelegate) }))
    Spacer(Modifier.height(16.dp))
    // The first row always shows; the other four are added only while t.dpi is not "off", so
    // switching it to "off" hides them.
    BagGroup(tr("ПАКЕТЫ"), icon = BagIcons.Scissors, rows = (listOf<@Composable () -> Unit>({ settingsScreenLambda45Pack(t, saver, tunnel, scope, blue, settingsDelegate, errorDelegate, policyDelegate, sheetDelegate) }) + (if (t.dpi != "off") listOf({ settingsScreenLambda45038(t, saver, tunnel, scope, blue, settingsDelegate, errorDelegate, policyDelegate, sheetDelegate) }, { settingsScreenLambda45039(t, saver, tunnel, scope, blue, settingsDelegate, errorDelegate, policyDelegate, sheetDelegate) }, { settingsScreenLambda45010(t, saver, tunnel, scope, blue, settingsDelegate, errorDelegate, policyDelegate, sheetDelegate) }, { settingsScreenLambda45011(t, saver, tunnel, scope, blue, settingsDelegate, errorDelegate, policyDelegate) }) else listOf())))
    Spacer(Modifier.height(16.dp))
    BagGroup(tr("СВОИ СЕРВЕРЫ"), icon = BagIcons.Layers, rows = listOf({ settingsScreenLambda45012(onImport, blue) }, { settingsScreenLambda45013(onOverrides, blue) }))
    Spacer(Modifier.height(16.dp))
    // The group and its trailing spacer are skipped together, so non-Android screens end without
    // an extra gap.
    if (android) {
        // Rows are built in a fixed order: the VPN-settings row only if canOpenVpnSettings; then
        // either the notification-channel row or, when the channel can't be opened, a row driven
        // by s and saver; the device name and ID rows always come last.
        BagGroup(tr("ANDROID"), icon = BagIcons.Settings, rows = ((((if (device.canOpenVpnSettings) listOf<@Composable () -> Unit>({ settingsScreenLambda45014(device, orange) }) else listOf()) + (if (device.canOpenNotificationChannel) listOf({ settingsScreenLambda45015(device, orange) }) else listOf({ settingsScreenLambda45016(s, saver, tunnel, scope, orange, settingsDelegate, errorDelegate, policyDelegate) }))) + listOf({ DeviceNameRow(statusDelegate, grey) })) + listOf({ HwidRow(statusDelegate) })))
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun AndroidPlateRow(grey: Color) {
    BagPlate(BagIcons.Laptop, grey)
}
