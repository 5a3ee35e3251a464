/*
 * Opens the cabinet through the tunnel controller's API client.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun openCabinetWithTunnel(tunnel: ApiTunnelController) {
    openCabinet(tunnel.api)
}
