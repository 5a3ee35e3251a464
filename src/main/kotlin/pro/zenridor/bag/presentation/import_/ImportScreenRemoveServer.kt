/*
 * Deletes a server profile by name through the tunnel API, then reloads the user's own server
 * list.
 */
package pro.zenridor.bag.presentation.import_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun CoroutineScope.removeServer(
    tunnel: ApiTunnelController,
    server: BagServer,
    errorState: MutableState<String?>,
    ownState: MutableState<List<BagServer>>,
) {
    // Any exception from the removal is caught here rather than thrown, and its message is shown
    // through the error state.
    runCatching {
        tunnel.api.removeProfile(server.name)
    }.onFailure {
        errorState.value = humanError(it.message)
    }
    // The list is reloaded whether or not the removal succeeded.
    loadOwn(tunnel, ownState, errorState)
}
