package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Set telemetry to the inverse of `on`, then refresh the tunnel; surface errors otherwise. */
internal suspend fun applyTelemetry(tunnel: ApiTunnelController, on: Boolean, error: MutableState<String?>) = runCatching {
    // The call sends the inverse of on, and the refresh runs only if that call succeeds; any
    // failure becomes a readable error message.
    tunnel.api.setTelemetry(!on); tunnel.refresh()
}.onFailure { e -> setError(error, humanError(e.message)) }
