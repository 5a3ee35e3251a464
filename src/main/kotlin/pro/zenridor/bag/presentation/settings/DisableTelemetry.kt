/*
 * Sends the negation of the given flag as the telemetry setting, so on = true requests false, then
 * refreshes the tunnel.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

public suspend fun disableTelemetry(
  tunnel: ApiTunnelController,
  on: Boolean,
  error: MutableState<String>,
) {
    try {
        // Sends the inverse of the given flag.
        tunnel.api.setTelemetry(!on)
        tunnel.refresh()
    } catch (e: Throwable) {
        // Any failure, including one from refresh, is stored here rather than thrown.
        error.value = humanError(e.message)
    }
}
