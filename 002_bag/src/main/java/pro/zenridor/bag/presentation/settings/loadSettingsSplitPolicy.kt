/*
 * Fetches settings, split and policy from the tunnel's API and stores each result in its own state
 * holder. runCatching returns any exception as a Result instead of throwing it.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Load settings, split and policy one after another; failures are ignored. */
internal suspend fun loadSettingsSplitPolicy(tunnel: ApiTunnelController, settings: MutableState<Settings?>, split: MutableState<Split?>, policy: MutableState<PolicyInfo?>) = runCatching {
    // The first failing call skips the rest. For example, if split() throws, settings is already
    // updated, but split and policy keep their previous values.
    setSettings(settings, tunnel.api.settings()); setSplit(split, tunnel.api.split()); setPolicy(policy, tunnel.api.policy())
}
