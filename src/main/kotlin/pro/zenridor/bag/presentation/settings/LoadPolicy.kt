package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.tunnel.ApiTunnelController

// ===== Policy =====

private suspend fun loadPolicy(tunnel: ApiTunnelController, s: MutableState<PolicyInfo?>) {
    // Failures are ignored; the state keeps its previous value.
    runCatching { s.value = tunnel.api.policy() }
}
