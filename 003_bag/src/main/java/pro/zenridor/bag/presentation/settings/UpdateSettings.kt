/*
 * Reloads settings through the tunnel's api and publishes them into Compose state.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun updateSettings(
    tunnel: ApiTunnelController,
    settings: MutableState<Settings>,
) {
    // Ошибки загрузки игнорируются
    runCatching {
        // A failure, even while reading tunnel.api, keeps the old settings value.
        val api = tunnel.api
        settings.value = api.settings()
    }
}
