/*
 * Builds the settings screen's lazy list and the row that opens or hides its advanced section.
 * When settings have not loaded, the list shows only a tunnel-status item and a prefs item. Once
 * loaded, it shows a main block, an advanced block only while SettingsUi.expanded is set, a
 * further block and a closing item, in that order. The shared state holders and callbacks are
 * passed through to the item composables, so their changes are seen by every item that reads them.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Элементы ленты настроек. */
private fun settingsItems(settings: Settings?, tunnel: ApiTunnelController, status: State<TunnelStatus>, error: MutableState<String?>, attempt: MutableState<Int>, prefs: UiPrefs, device: DevicePermissions, onLinkTv: () -> Unit, android: Boolean, policy: MutableState<ClientPolicy?>, scope: CoroutineScope, settingsState: MutableState<AppSettings?>, split: MutableState<SplitConfig?>, saver: Saver, orange: Long, teal: Long, onInvite: () -> Unit, onSplit: () -> Unit, blue: Long, onApps: () -> Unit, connected: Boolean, lp: LanProxy, onLanProxy: () -> Unit, onDevices: () -> Unit, t: Tunnel, onGames: () -> Unit, purple: Long, sheet: MutableState<Sheet?>, iconNote: MutableState<Int?>, iconSheet: MutableState<Int?>, onSupport: () -> Unit, onBugReport: () -> Unit, red: Long, onDoctor: () -> Unit, onConnections: () -> Unit, grey: Long, onLogs: () -> Unit, onDisclosure: () -> Unit, onDns: () -> Unit, onMultihop: () -> Unit, onImport: () -> Unit, onOverrides: () -> Unit, lazyListScope: LazyListScope) {
    // Настройки ещё не загружены: только статус туннеля и нижний блок.
    if (settings == null) {
        // The item lambdas run only when the list composes them, so the states passed here are
        // read then, not when the list is built.
        lazyListScope.item { settingsTunnelStatusItem(tunnel, status, error, attempt) }
        lazyListScope.item { settingsPrefsItem(tunnel, prefs) }
        // Returning here keeps the loaded-settings items out of the list while settings is null.
        return
    }

    // After the early return, settings is smart-cast to non-null, so the main block and the
    // advanced block always receive loaded settings.
    lazyListScope.item { settingItem2(tunnel, device, onLinkTv, android, status, error, policy, scope, settingsState, split, settings, saver, orange, teal, onInvite, onSplit, blue, onApps, connected, lp, onLanProxy, onDevices, t, onGames, purple, prefs, sheet, iconNote, iconSheet, onSupport, onBugReport, red, onDoctor, onConnections, grey, onLogs, onDisclosure) }

    // Расширенные настройки показываются только в раскрытом виде.
    if (SettingsUi.expanded) lazyListScope.item { settingItem3(t, android, device, saver, tunnel, scope, blue, settingsState, error, policy, sheet, onDns, onMultihop, onImport, onOverrides, orange, settings, status, grey) }
    // Added whether or not the advanced block was added above it, so this block follows either the
    // main block or the advanced block.
    lazyListScope.item { settingItem4(tunnel, prefs, scope, android, settingsState, split, policy, status, grey) }
    // Registered last, so it always ends the list when settings are loaded.
    lazyListScope.item { settingsLastItem(tunnel, prefs) }
}

/** «Расширенные настройки»: раскрытые сворачивает сразу, иначе включает запрос [asking]. */
@Composable
private fun advancedGateRow(asking: MutableState<Boolean>) {
    // Both the title and the click read the same SettingsUi.expanded flag. A click on an expanded
    // section clears the flag at once. A click on a collapsed section never sets the flag here: it
    // only passes true for asking to setAdvancedGateAsking.
    BagRow(
        title = if (SettingsUi.expanded) tr("Скрыть расширенные настройки") else tr("Расширенные настройки"),
        subtitle = tr("Протоколы, DNS, свои серверы"),
        icon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
        trailing = { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
        onClick = { if (SettingsUi.expanded) SettingsUi.expanded = false else setAdvancedGateAsking(asking, true) },
    )
}
