/*
 * Fetches the current settings through the tunnel's API and writes the result into a Compose
 * MutableState, so anything reading that state sees the update.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.tunnel.ApiTunnelController

class SettingsUpdateJob(
    private val tunnel: ApiTunnelController,
    private val settingsState: MutableState<Settings?>,
) {
    suspend fun run() {
        // Failures are ignored; the state keeps its previous value.
        runCatching {
            // The API is read from the tunnel inside runCatching, so a failure to obtain it is
            // also swallowed.
            val api = tunnel.api
            settingsState.value = api.settings()
        }
    }
}
