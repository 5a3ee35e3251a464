/*
 * Builds the settings screen's list items and a few rows for the advanced-settings gate and for
 * resetting. settingsItems decides which panels go into the lazy list, based on whether settings
 * are loaded and on the shared SettingsUi.expanded flag. The gate row changes that flag directly
 * or raises an asking flag. The reset rows work in sequence: resetBlockRow opens the confirmation
 * and sets its state, resetOwnRow edits the own choice, and startReset launches resetBlockTask in
 * a coroutine. All of these share MutableState objects passed in by the caller.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

// Items of the settings list; until settings are loaded only the account and sign-in items are shown.
private fun LazyListScope.settingsItems(
    settings: Settings?,
    tunnel: ApiTunnelController,
    status: State<*>,
    error: MutableState<String?>,
    attempt: MutableState<*>,
    prefs: UiPrefs,
    device: DevicePermissions,
    onLinkTv: () -> Unit,
    android: Boolean,
    policy: MutableState<*>,
    scope: CoroutineScope,
    settingsState: MutableState<*>,
    split: MutableState<*>,
    saver: Saver,
    orange: Long,
    connected: Boolean,
    activeTunnel: Tunnel,
    onGames: () -> Unit,
    purple: Long,
    teal: Long,
    onSplit: () -> Unit,
    blue: Long,
    onApps: () -> Unit,
    onInvite: () -> Unit,
    onDevices: () -> Unit,
    sheet: MutableState<*>,
    iconNote: MutableState<*>,
    iconSheet: MutableState<*>,
    onSupport: () -> Unit,
    onBugReport: () -> Unit,
    red: Long,
    onDoctor: () -> Unit,
    grey: Long,
    onDisclosure: () -> Unit,
    onDns: () -> Unit,
    onMultihop: () -> Unit,
    onImport: () -> Unit,
    onOverrides: () -> Unit,
    lanProxy: LanProxy,
    onLanProxy: () -> Unit,
    onLogs: () -> Unit,
) {
    // A null settings means nothing is loaded, so the early return adds the connected, advanced,
    // reset and logout items only once settings exist.
    if (settings == null) {
        item { accountHeader(tunnel, status, error, attempt) }
        item { signedOutPanel(tunnel, prefs) }
        return
    }
    item {
        connectedPanel(
            tunnel, device, onLinkTv, android, status, error, policy, scope, settingsState, split, settings,
            saver, orange, connected, activeTunnel, onGames, purple, teal, onSplit, blue, onApps, onInvite,
            onDevices, prefs, sheet, iconNote, iconSheet, onSupport, onBugReport, red, onDoctor, grey, onDisclosure,
        )
    }
    // The flag is read each time the items are built, so changes made by advancedGateRow add or
    // drop the advanced panel on the next build of the list.
    if (SettingsUi.expanded) {
        item {
            advancedPanel(
                activeTunnel, android, device, saver, tunnel, scope, blue, settingsState, error, sheet, onDns,
                onMultihop, orange, settings, status, grey, onImport, onOverrides, lanProxy, onLanProxy, teal,
                prefs, purple, onLogs,
            )
        }
    }
    // Reset and logout always come last and are added whether or not the advanced panel is
    // expanded.
    item { resetPanel(tunnel, prefs, scope, android, settingsState, split, policy, status, grey) }
    item { LogoutBlock(tunnel, prefs) }
}

@Composable
private fun advancedGateRow(asking: MutableState<Boolean>) {
    // The title follows the current expanded flag, so this one row both opens and closes the
    // advanced panel.
    BagRow(
        if (SettingsUi.expanded) tr("Скрыть расширенные настройки") else tr("Расширенные настройки"),
        null,
        { Icon(Icons.Default.Build, contentDescription = null) },
        { Icon(Icons.Default.KeyboardArrowRight, contentDescription = null) },
        // Collapsing is immediate; expanding first asks for confirmation.
        {
            if (SettingsUi.expanded) {
                SettingsUi.expanded = false
            } else {
                // This row never sets expanded to true itself; it only raises asking, leaving the
                // actual expansion to whatever handles that confirmation.
                asking.value = true
            }
        },
    )
}

@Composable
private fun resetBlockRow(
    done: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
    own: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The subtitle appears only once done is true. A click opens the confirmation, turns own back
    // off and clears any earlier error, so each confirmation starts from a fresh choice.
    BagRow(
        tr("Сбросить настройки"),
        if (done.value) tr("Готово") else null,
        { Icon(Icons.Default.Refresh, contentDescription = null) },
        onClick = {
            confirm.value = true
            own.value = false
            error.value = null
        },
    )
}

// Starts the reset unless one is already running.
private fun startReset(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    tunnel: ApiTunnelController,
    own: MutableState<Boolean>,
    prefs: UiPrefs,
    onDone: () -> Unit,
    confirm: MutableState<Boolean>,
    done: MutableState<Boolean>,
) {
    // busy is only read here. resetBlockTask receives the same busy, confirm and done states, so
    // the running task can update them.
    if (!busy.value) {
        // The task runs in the caller's scope, so cancelling that scope also cancels a reset in
        // progress.
        scope.launch { resetBlockTask(busy, error, tunnel, own, prefs, onDone, confirm, done) }
    }
}

@Composable
private fun resetOwnRow(own: MutableState<Boolean>) {
    // The trailing switch and the row's toggle both write the same own state, so tapping either
    // one has the same effect.
    BagRow(
        tr("И мои подключения"),
        null,
        { Icon(Icons.Default.Person, contentDescription = null) },
        { BagSwitch(own.value) { own.value = it } },
        toggleOf(own.value) { own.value = it },
    )
}
