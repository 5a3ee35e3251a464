/*
 * Opens the cabinet by passing the tunnel's current API to openCabinet.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.tunnel.ApiTunnelController

internal class OpenCabinetAction(private val tunnel: ApiTunnelController) {
    suspend operator fun invoke() {
        openCabinet(tunnel.api)
    }
}
