/*
 * Starts the tunnel for the current selection and returns the connect Result.
 */
package pro.zenridor.bag.presentation.home

suspend fun HomeViewModel.connectTunnel(): Result<Unit> =
    tunnel.connect(selection.value)
