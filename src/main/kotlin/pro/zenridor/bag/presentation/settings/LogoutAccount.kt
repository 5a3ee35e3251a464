/*
 * Logs out, or deletes the account when the deleting flag is set, then forgets the stored account
 * and refreshes the tunnel, with busy set around the work.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun logoutAccount(busy: MutableState<Boolean>, error: MutableState<String?>, tunnel: ApiTunnelController, prefs: UiPrefs, deleting: MutableState<Boolean>) {
    setLogoutBusy(busy, true)
    setLogoutError(error, null)
    runCatching {
        if (isLogoutDeleting(deleting)) tunnel.api.deleteAccount() else tunnel.api.logout()
        prefs.forgetAccount()
        tunnel.refresh()
    }.onFailure { setLogoutError(error, humanError(it.message)) }
    // Runs after both success and failure, because runCatching holds the exception.
    setLogoutBusy(busy, false)
}
