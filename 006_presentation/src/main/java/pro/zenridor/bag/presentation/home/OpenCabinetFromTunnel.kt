/*
 * Opens the cabinet through the API object held by the tunnel controller.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun openCabinetFromTunnel(tunnel: ApiTunnelController) {
    openCabinet(tunnel.api)
}
