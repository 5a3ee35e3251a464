/*
 * Calls the controller's service restart and waits for it; exceptions reach the caller.
 */
package pro.zenridor.bag.presentation

import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Restart the tunnel service.
 */
internal suspend fun restartTunnel(tunnel: ApiTunnelController) {
    tunnel.restartService()
}
