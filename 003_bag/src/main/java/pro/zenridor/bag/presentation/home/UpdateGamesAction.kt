/*
 * Sends the wanted games setting to the server, then refreshes the tunnel when that request
 * succeeds.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState

import pro.zenridor.bag.data.api.GamesUpdate
import pro.zenridor.bag.tunnel.ApiTunnelController

internal class UpdateGamesAction(
    private val tunnel: ApiTunnelController,
    private val want: Boolean,
    private val gamePending: MutableState<Boolean?>,
) {
    suspend operator fun invoke() {
        runCatching {
            tunnel.api.updateGames(GamesUpdate(want))
        }.onSuccess {
            // A refresh error is swallowed here, so it leaves the pending flag unchanged.
            runCatching { tunnel.refresh() }
        }.onFailure {
            // Only a failed update clears the pending flag.
            gamePending.value = null
        }
    }
}
