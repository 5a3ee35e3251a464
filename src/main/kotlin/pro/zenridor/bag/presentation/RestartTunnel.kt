/*
 * Suspends on restartService; exceptions it throws propagate to the caller.
 */
package pro.zenridor.bag.presentation

import pro.zenridor.bag.tunnel.ApiTunnelController

/** Перезапускает сервис туннеля. */
suspend fun restartTunnel(tunnel: ApiTunnelController) {
    tunnel.restartService()
}
