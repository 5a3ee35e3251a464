/*
 * Activates the free plan through the tunnel's API and stores the returned plan in Compose state.
 * On success it refreshes the tunnel and reloads servers; on failure it records a readable error.
 * It then clears the busy flag.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

@Suppress("TooGenericExceptionCaught")
private suspend fun activateFreePlan(
    tunnel: ApiTunnelController,
    plan: MutableState<FreePlan>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result =
        runCatching {
            tunnel.api.activateFree()
        }
    if (result.isSuccess) {
        plan.value = result.getOrThrow()
        tunnel.refresh()
        // сбой перезагрузки серверов не считается ошибкой активации
        runCatching { tunnel.reloadServers() }
    }
    // Only a failure of the activation call reaches the error state; the server-reload result
    // above is discarded.
    result.onFailure { error.value = it.message.humanError() }
    busy.value = false
}
