/*
 * Asks the tunnel's API to open the cabinet, and any exception propagates to the caller.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.tunnel.ApiTunnelController

private suspend fun openFreeCabinet(tunnel: ApiTunnelController) {
    tunnel.api.openCabinet()
}
