/*
 * Small helpers here wrap reads and writes of Compose `State` and `MutableState` holders that the
 * caller owns, so composables and callbacks go through named accessors instead of `.value`.
 * Writing one of these holders recomposes whatever reads it. Setting changes from the auto-connect
 * row and the kill-switch handler go to `applySettings` as a `SettingsUpdate` that sets a single
 * field. The sheet and icon pick handlers close their sheet before acting on the choice. The
 * subscription item offers retry by bumping an attempt counter, which other code can react to.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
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
import pro.zenridor.bag.platform.AppIconChoice
import pro.zenridor.bag.platform.applyAppIcon
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.LoadingOrError
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

// State readers and setters for the logout, policy, notice and copy blocks, plus the
// composable items for the subscription, logout, auto-connect and kill-switch rows.
// Used here, declared elsewhere:
// @Composable private fun LogoutBlock(tunnel: ApiTunnelController, prefs: UiPrefs)
// private fun readError(errorState: MutableState<String>): String
// private fun setSheet(sheetState: MutableState<Sheet?>, value: Sheet?)
// private fun setIconSheet(iconSheet: MutableState<Boolean>, value: Boolean)
// private fun setIconNote(iconNote: MutableState<String>, value: String)
// private fun readStatus(statusState: State<Status?>): Status?
// private fun readAttempt(attemptState: MutableState<Int>): Int
// private fun setAttempt(attemptState: MutableState<Int>, value: Int)
// private fun applySettings(saver: Saver, settingsState: MutableState<Settings?>, tunnel: ApiTunnelController, scope: CoroutineScope, errorState: MutableState<String>, update: SettingsUpdate)

private fun readConfirm(confirm: MutableState<Boolean>): Boolean {
    return confirm.value
}

/**
 * Each `read`/`set` pair only touches the holder's `value`, so state stays owned by whoever
 * created the holder and is shared by every caller that holds the same instance.
 */
private fun setConfirm(confirm: MutableState<Boolean>, value: Boolean) {
    confirm.value = value
}

internal fun readDeleting(deleting: MutableState<Boolean>): Boolean {
    return deleting.value
}

private fun setDeleting(deleting: MutableState<Boolean>, value: Boolean) {
    deleting.value = value
}

private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readLogoutError(errorState: MutableState<String>): String {
    return errorState.value
}

internal fun setLogoutError(errorState: MutableState<String>, value: String) {
    errorState.value = value
}

private fun readLogoutStatus(statusState: State<Status?>): Status? {
    return statusState.value
}

private fun readAsk(ask: MutableState<Boolean>): Boolean {
    return ask.value
}

private fun setAsk(ask: MutableState<Boolean>, value: Boolean) {
    ask.value = value
}

private fun readOwn(own: MutableState<Boolean>): Boolean {
    return own.value
}

private fun setOwn(own: MutableState<Boolean>, value: Boolean) {
    own.value = value
}

private fun readMore(more: MutableState<Boolean>): Boolean {
    return more.value
}

private fun setMore(more: MutableState<Boolean>, value: Boolean) {
    more.value = value
}

private fun readCopied(copied: MutableState<Boolean>): Boolean {
    return copied.value
}

private fun setCopied(copied: MutableState<Boolean>, value: Boolean) {
    copied.value = value
}

/**
 * Renders the auto-connect row, whose switch and row-level toggle both send an `autoConnect`-only
 * update through `applySettings`.
 */
@Composable
private fun AutoConnectRow(
    settings: Settings?,
    saver: Saver,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    orange: Color,
    settingsState: MutableState<Settings?>,
    errorState: MutableState<String>
) {
    BagRow(
        title = tr("Подключаться при запуске"),
        subtitle = null,
        leading = {
            BagPlate(
                BagIcons.Bolt,
                orange
            )
        },
        trailing = {
            val checked = settings?.autoConnect ?: false
            val onCheckedChange: (Boolean) -> Unit = remember(saver, tunnel, scope) {
                {
                    applySettings(
                        saver,
                        settingsState,
                        tunnel,
                        scope,
                        errorState,
                        SettingsUpdate(autoConnect = it)
                    )
                }
            }
            BagSwitch(checked, onChange = onCheckedChange)
        },
        toggleState = toggleOf(
            checked = settings?.autoConnect ?: false,
            onChange = remember(saver, tunnel, scope) {
                { enabled: Boolean ->
                    applySettings(
                        saver = saver,
                        settingsState = settingsState,
                        tunnel = tunnel,
                        scope = scope,
                        errorState = errorState,
                        update = SettingsUpdate(autoConnect = enabled),
                    )
                }
            },
        ),
    )
}

/**
 * Shows the subscription card from the current status, then the loading/error block whose retry
 * action increments the attempt counter.
 */
@Composable
private fun SubscriptionItem(
    tunnel: ApiTunnelController,
    statusState: State<Status?>,
    errorState: MutableState<String>,
    attemptState: MutableState<Int>,
    itemScope: LazyItemScope
) {
    with(itemScope) {
        // A null status yields a null subscription and `loggedIn = false`. The card then renders
        // as logged out.
        SubscriptionCard(
            status = readStatus(statusState)?.subscription,
            api = tunnel.api,
            loggedIn = readStatus(statusState)?.loggedIn ?: false,
        )
        val s = readError(errorState)
        // Created once without keys, yet it reads the counter at call time through `readAttempt`,
        // so repeated retries count up correctly. For example, 2 becomes 3, then 4.
        val function: () -> Unit = remember {
            { setAttempt(attemptState, readAttempt(attemptState) + 1) }
        }
        LoadingOrError(s, function)
    }
}

/**
 * Leading plate with the shield icon and the given accent colour, as used by the kill-switch row.
 */
@Composable
private fun ShieldPlate(orange: Color) {
    BagPlate(
        icon = BagIcons.Shield,
        accent = orange,
    )
}

/**
 * Places the logout block inside the lazy list item's scope.
 */
@Composable
private fun LogoutItem(
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
    itemScope: LazyItemScope
) {
    with(itemScope) {
        LogoutBlock(tunnel, prefs)
    }
}

/**
 * Hides the sheet by clearing its state first, then passes the picked value to that sheet's
 * `onPick`. `sh` is held as a parameter, so clearing the state does not lose the callback.
 */
private fun sheetPicked(
    sh: Sheet,
    sheet: MutableState<Sheet?>,
    v: String,
) {
    setSheet(sheet, null)
    sh.onPick(v)
}

/**
 * Closes the icon sheet, saves the chosen id in prefs, and shows whatever note text `applyAppIcon`
 * returns for that choice.
 */
private fun iconPicked(
    prefs: UiPrefs,
    iconSheet: MutableState<Boolean>,
    iconNote: MutableState<String>,
    c: AppIconChoice,
) {
    setIconSheet(iconSheet, false)
    prefs.chooseAppIcon(c.id)
    setIconNote(iconNote, applyAppIcon(c))
}

/**
 * Kill-switch handler that sends an update setting only `killSwitch`, following the same
 * `applySettings` path as auto-connect.
 */
private fun killSwitchChanged(
    saver: Saver,
    settingsState: MutableState<Settings?>,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    errorState: MutableState<String>,
    enabled: Boolean,
) {
    applySettings(
        saver,
        settingsState,
        tunnel,
        scope,
        errorState,
        SettingsUpdate(killSwitch = enabled),
    )
}
