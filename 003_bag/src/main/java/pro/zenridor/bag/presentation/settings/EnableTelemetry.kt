/*
 * Sends the telemetry flag through the tunnel's API, refreshes the tunnel, and reports any failure
 * through the error state.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

public suspend fun enableTelemetry(
  tunnel: ApiTunnelController,
  on: Boolean,
  error: MutableState<String>,
) {
    try {
        tunnel.api.setTelemetry(on)
        // Runs only if setTelemetry returned without throwing.
        tunnel.refresh()
    } catch (e: Throwable) {
        error.value = humanError(e.message)
    }
}
