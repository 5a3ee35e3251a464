/*
 * Resets the policy through the tunnel's API, then reloads settings and split, storing each result
 * in its state; failures go to the error state.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

public suspend fun resetPolicyAndReload(
  tunnel: ApiTunnelController,
  policyState: MutableState<PolicyInfo?>,
  settingsState:
  MutableState<Settings?>,
  splitState: MutableState<Split?>,
  error:
  MutableState<String?>,
) {
    try {
        policyState.value = tunnel.api.resetPolicy()
        settingsState.value = tunnel.api.settings()
        splitState.value = tunnel.api.split()
    } catch (e: Throwable) {
        // States assigned before the failing call keep their new values; later ones keep their
        // old.
        error.value = humanError(e.message)
    }
}
