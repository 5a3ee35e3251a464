package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.tunnel.ApiTunnelController

// ===== Settings =====

private suspend fun loadSettings(tunnel: ApiTunnelController, s: MutableState<Settings?>) {
    // Failures are ignored; the state keeps its previous value.
    runCatching { s.value = tunnel.api.settings() }
}
