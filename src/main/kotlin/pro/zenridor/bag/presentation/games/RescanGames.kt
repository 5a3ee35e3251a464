/*
 * Wraps one refreshing games API call between busy-flag updates and turns any failure into
 * readable error text.
 */
package pro.zenridor.bag.presentation.games

import pro.zenridor.bag.data.api.GamesInfo
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

// Forces a games rescan and reports the outcome through the given setters
internal suspend fun rescanGames(
    rescanning: (Boolean) -> Unit,
    tunnel: ApiTunnelController,
    info: (GamesInfo) -> Unit,
    error: (String?) -> Unit,
    rescanned: () -> Unit,
) {
    rescanning(true)
    runCatching { tunnel.api.games(refresh = true) }
        .onSuccess {
            // On success, the old error is cleared before rescanned is signalled.
            info(it); error(null); rescanned()
        }
        .onFailure { error(humanError(it.message)) }
    // Reached after success or failure, because runCatching stops the exception from propagating.
    rescanning(false)
}
