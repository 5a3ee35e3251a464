package pro.zenridor.bag.presentation

import pro.zenridor.bag.tunnel.ApiTunnelController

// Restart the tunnel service.
suspend fun restartTunnel(tunnel: ApiTunnelController) {
    // Suspends until the restart returns; any exception propagates to the caller.
    tunnel.restartService()
}
