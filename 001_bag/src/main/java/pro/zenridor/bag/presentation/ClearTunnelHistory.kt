package pro.zenridor.bag.presentation

import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Clear the history through the tunnel's API. Failures are ignored.
 */
internal suspend fun clearTunnelHistory(tunnel: ApiTunnelController) {
    // runCatching discards any exception, so a failed clear leaves no trace for the caller.
    runCatching { tunnel.api.clearHistory() }
}
