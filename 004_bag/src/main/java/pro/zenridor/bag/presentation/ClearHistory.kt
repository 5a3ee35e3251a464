package pro.zenridor.bag.presentation

import pro.zenridor.bag.tunnel.ApiTunnelController

// Best-effort: clear the history through the API; failures are ignored.
suspend fun clearHistory(tunnel: ApiTunnelController) {
    // runCatching also swallows CancellationException, so cancellation is not rethrown here.
    runCatching { tunnel.api.clearHistory() }
}
