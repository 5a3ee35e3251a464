package pro.zenridor.bag.presentation

import pro.zenridor.bag.tunnel.ApiTunnelController

/** Очищает историю через API туннеля; ошибки игнорируются. */
suspend fun clearTunnelHistory(tunnel: ApiTunnelController) {
    // Any exception is discarded; the caller cannot tell whether clearing happened.
    runCatching { tunnel.api.clearHistory() }
}
