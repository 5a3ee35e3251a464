/*
 * Resets the account through the tunnel API; on success it wipes local prefs, restores the default
 * app icon if needed, and marks the dialog done.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.platform.appIconById
import pro.zenridor.bag.platform.appIconSupported
import pro.zenridor.bag.platform.applyAppIcon
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun resetAccount(busy: MutableState<Boolean>, error: MutableState<String?>, tunnel: ApiTunnelController, own: MutableState<Boolean>, prefs: UiPrefs, onDone: () -> Unit, confirm: MutableState<Boolean>, done: MutableState<Boolean>) {
    setResetBusy(busy, true)
    setResetError(error, null)
    runCatching { tunnel.api.reset(isResetOwn(own)) }
        .onSuccess {
            // Read before resetAll, so the earlier choice is still known for the check below.
            val iconWas = prefs.appIcon
            prefs.resetAll()
            // Switches only when the platform supports icons and a non-default icon was set.
            if (appIconSupported && iconWas != "default") applyAppIcon(appIconById("default"))
            setResetConfirm(confirm, false)
            setResetDone(done, true)
            onDone()
        }
        .onFailure { setResetError(error, humanError(it.message)) }
    // Cleared on both outcomes.
    setResetBusy(busy, false)
}
