/*
 * Resets the policy through the tunnel's API and refreshes the settings and split states. Any
 * exception is turned by humanError into a readable message and stored in the error state.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Reset the policy, then reload settings and split in turn; surface errors otherwise. */
internal suspend fun resetAndReload(tunnel: ApiTunnelController, policy: MutableState<PolicyInfo?>, settings: MutableState<Settings?>, split: MutableState<Split?>, error: MutableState<String?>) = runCatching {
    // The reset runs first, so settings and split are read after it. If settings() fails, the new
    // policy stays stored, but split keeps its old value.
    setPolicy(policy, tunnel.api.resetPolicy()); setSettings(settings, tunnel.api.settings()); setSplit(split, tunnel.api.split())
}.onFailure { e -> setError(error, humanError(e.message)) }
