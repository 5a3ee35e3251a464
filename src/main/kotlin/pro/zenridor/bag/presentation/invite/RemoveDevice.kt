/*
 * Unlinks one account device on the server, then updates the shared Compose state so the list,
 * dialog and busy flag follow the result.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import pro.zenridor.bag.data.api.AccountDevice
import pro.zenridor.bag.data.api.DevicesResponse
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

private suspend fun removeDevice(
    busy: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    dev: AccountDevice,
    removed: MutableSet<String>,
    confirm: MutableState<AccountDevice?>,
    data: MutableState<DevicesResponse?>,
    round: MutableIntState,
    error: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        tunnel.api.removeDevice(dev.hwid)
    }.onSuccess {
        removed += dev.hwid
        confirm.value = null
        // Drops only this hwid from the cached list right away; a list not yet loaded stays null.
        data.value = data.value?.let { r -> r.copy(devices = r.devices.filterNot { d -> d.hwid == dev.hwid }) }
        delay(1500)
        round.intValue++
    }.onFailure {
        // On failure the list and removed set stay unchanged; only an error message is shown and
        // the dialog closes.
        error.value = humanError(it.message)
        confirm.value = null
    }
    busy.value = false
}
