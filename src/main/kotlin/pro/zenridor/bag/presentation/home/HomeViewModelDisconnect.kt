/*
 * Asks the tunnel to disconnect and passes its Result back unchanged.
 */
package pro.zenridor.bag.presentation.home

suspend fun HomeViewModel.disconnectTunnel(): Result<Unit> =
    tunnel.disconnect()
