package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.GamesUpdate
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Запрос на смену режима, затем refresh; при ошибке запроса сбрасываем pending. */
suspend fun onGameUpdate(
    tunnel: ApiTunnelController,
    want: Boolean,
    gamePending: MutableState<Boolean?>,
) {
    // A failed refresh is swallowed and leaves gamePending set; only a failed update request
    // resets it to null.
    runCatching { tunnel.api.updateGames(GamesUpdate(want)) }
        .onSuccess { runCatching { tunnel.refresh() } }
        .onFailure { gamePending.value = null }
}
