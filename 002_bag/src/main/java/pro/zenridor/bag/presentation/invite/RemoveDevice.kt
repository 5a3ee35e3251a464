/*
 * Deletes an account device through the tunnel API and mirrors the outcome into Compose state,
 * with busy held true around the work. On success it records the hwid and drops it from the shown
 * list. On failure it stores a readable error. Both paths close the confirmation.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import pro.zenridor.bag.data.api.AccountDevice
import pro.zenridor.bag.data.api.DevicesResponse
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Удаляет устройство аккаунта и убирает его из показанного списка. */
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
    runCatching { tunnel.api.removeDevice(dev.hwid) }
        .onSuccess {
            removed += dev.hwid
            confirm.value = null
            // A null response stays null; otherwise a copy keeps each device whose hwid differs.
            data.value = data.value?.let { cur -> cur.copy(devices = cur.devices.filterNot { it.hwid == dev.hwid }) }
            // busy stays true through this 1.5-second pause, until round is bumped.
            delay(1500)
            round.intValue += 1
        }
        .onFailure { e ->
            error.value = humanError(e.message)
            confirm.value = null
        }
    busy.value = false
}
