/*
 * Opens the cabinet using the api held by the given tunnel controller.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun openCabinetForTunnel(tunnel: ApiTunnelController) {
    openCabinet(tunnel.api)
}
