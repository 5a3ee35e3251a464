/*
 * Reports a "trial" answer, then starts a trial; success refreshes the tunnel and reloads servers,
 * failure shows a readable error.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun freeNudgeTrial(
    tunnel: ApiTunnelController,
    kind: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { tunnel.api.freeNudge(kind, "trial") }
    // Runs even when the report above failed.
    runCatching { tunnel.api.startTrial() }
        .onSuccess { tunnel.refresh(); runCatching { tunnel.reloadServers() } }
        .onFailure { error.value = humanError(it.message) }
    // Cleared after both success and failure.
    busy.value = false
}
