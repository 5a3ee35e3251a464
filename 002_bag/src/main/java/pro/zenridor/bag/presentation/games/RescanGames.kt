package pro.zenridor.bag.presentation.games

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.GamesInfo
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

// Forces a games rescan and reports the outcome through the given states
internal suspend fun rescanGames(
    rescanning: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    info: MutableState<GamesInfo?>,
    error: MutableState<String?>,
    rescanned: MutableState<Boolean>,
) {
    rescanning.value = true
    runCatching { tunnel.api.games(force = true) }
        .onSuccess {
            // A stale error is cleared only on success; a failure keeps the last good info.
            info.value = it; error.value = null; rescanned.value = true
        }
        .onFailure { error.value = humanError(it.message) }
    // Runs after either branch, because runCatching catches the failure instead of throwing it.
    rescanning.value = false
}
