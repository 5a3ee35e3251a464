/*
 * Fetches settings, split and policy one after another via tunnel.api into their Compose states.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun loadSettingsSplitPolicy(
    tunnel: ApiTunnelController,
    settings: MutableState<Settings>,
    split: MutableState<Split>,
    policy: MutableState<PolicyInfo>
) {
    // Ошибки загрузки игнорируются
    runCatching {
        settings.value = tunnel.api.settings()
        // If a call fails, states already written keep new values and later ones stay unchanged.
        split.value = tunnel.api.split()
        policy.value = tunnel.api.policy()
    }
}
