/*
 * Sends the telemetry choice through the tunnel API and puts any failure into the shared error
 * state as a readable message.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun applyTelemetry(tunnel: ApiTunnelController, enabled: Boolean, error: MutableState<String?>) {
    runCatching {
        tunnel.api.setTelemetry(enabled)
        // Skipped if setTelemetry throws.
        tunnel.refresh()
    }.onFailure { error.value = humanError(it.message) }
}
