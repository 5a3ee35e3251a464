/*
 * Small private helpers read or write Compose state holders that the settings screen creates and
 * passes in, so each piece of state is owned by the caller and these functions only return or
 * replace its value. Two pick handlers close their sheet and then act on the choice. Two
 * LazyItemScope items render the account subscription card with a retry hook and the logout block.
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
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.LoadingOrError
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Writes the given message as is, so passing null clears the error.
 */
private fun resetBlockError(error: MutableState<String?>, s: String?) { error.value = s }

private fun logoutConfirm(confirm: MutableState<Boolean>): Boolean { return confirm.value }

private fun setLogoutConfirm(confirm: MutableState<Boolean>, z: Boolean) { confirm.value = z }

private fun setLogoutDeleting(deleting: MutableState<Boolean>, z: Boolean) { deleting.value = z }

private fun isLogoutBusy(busy: MutableState<Boolean>): Boolean { return busy.value }

private fun logoutError(error: MutableState<String?>): String? { return error.value }

private fun logoutStatus(st: State<Status?>): Status? { return st.value }

private fun policyAsk(ask: MutableState<Boolean>): Boolean { return ask.value }

private fun setPolicyAsk(ask: MutableState<Boolean>, z: Boolean) { ask.value = z }

private fun stateOwn(own: MutableState<Boolean>): Boolean { return own.value }

private fun setStateOwn(own: MutableState<Boolean>, z: Boolean) { own.value = z }

private fun stateMore(more: MutableState<Boolean>): Boolean { return more.value }

private fun setStateMore(more: MutableState<Boolean>, z: Boolean) { more.value = z }

private fun copied(copied: MutableState<Boolean>): Boolean { return copied.value }

private fun setCopied(copied: MutableState<Boolean>, z: Boolean) { copied.value = z }

/**
 * The sheet state is reset before onPick runs, so anything onPick writes to that state afterwards
 * is not undone by this handler.
 */
private fun settingsSheetPick(sh: Sheet, sheet: MutableState<Sheet?>, v: String) {
    setSettingsSheet(sheet, null)
    sh.onPick(v)
}

/**
 * Runs three steps in order: hide the icon sheet, save the chosen id, then store what applyAppIcon
 * returns for the choice as the note.
 */
private fun settingsIconPick(
    prefs: UiPrefs,
    iconSheet: MutableState<Boolean>,
    iconNote: MutableState<String?>,
    c: AppIconChoice
) {
    setIconSheet(iconSheet, false)
    // Saving the id before applyAppIcon runs means the preference holds the choice whatever note
    // comes back.
    prefs.chooseAppIcon(c.id)
    setIconNote(iconNote, applyAppIcon(c))
}

/**
 * Account item for the settings list: reads status once per composition and pairs the subscription
 * card with a loading or error line.
 */
@Composable
private fun LazyItemScope.settingsAccountItem(
    tunnel: ApiTunnelController,
    statusState: State<Status?>,
    errorState: MutableState<String?>,
    attempt: MutableState<Int>
) {
    val status = settingsStatus(statusState)
    // With no status yet, the card gets defaults of loggedIn false, an empty email and emailKnown
    // false.
    SubscriptionCard(status?.subscription, tunnel.api, status?.loggedIn ?: false, null, status?.email ?: "", status?.emailKnown ?: false)
    // Retrying bumps the attempt counter so the load runs again
    LoadingOrError(settingsError(errorState), remember { { setAttemptCount(attempt, attemptCount(attempt) + 1) } })
}

@Composable
private fun LazyItemScope.settingsLogoutItem(tunnel: ApiTunnelController, prefs: UiPrefs) {
    LogoutBlock(tunnel, prefs)
}
