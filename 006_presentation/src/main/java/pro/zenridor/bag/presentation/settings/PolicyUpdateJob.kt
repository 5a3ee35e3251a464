/*
 * Fetches the current policy through the tunnel's API and writes it into a Compose MutableState,
 * so anything reading that state sees the update.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.tunnel.ApiTunnelController

class PolicyUpdateJob(
    private val tunnel: ApiTunnelController,
    private val policyState: MutableState<PolicyInfo?>,
) {
    suspend fun run() {
        // Failures are ignored; the state keeps its previous value.
        runCatching {
            // The API is read from the tunnel inside runCatching, so a failure to obtain it is
            // also swallowed.
            val api = tunnel.api
            policyState.value = api.policy()
        }
    }
}
