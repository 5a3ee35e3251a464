/*
 * Sends the requested games setting to the server, then refreshes the tunnel if the request
 * succeeds.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.GamesUpdate
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun updateGamesAndRefresh(
    tunnel: ApiTunnelController,
    want: Boolean,
    gamePending: MutableState<Boolean?>,
) {
    // If the update fails, gamePending is reset to null. On success it is left as it is, and any
    // refresh error is swallowed.
    runCatching { tunnel.api.updateGames(GamesUpdate(want)) }.onSuccess { runCatching { tunnel.refresh() } }.onFailure { gamePending.value = null }
}
