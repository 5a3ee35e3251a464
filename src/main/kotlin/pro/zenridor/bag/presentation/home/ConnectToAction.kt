/*
 * Connects the tunnel to a selection: switches in place when not fresh and already connected,
 * otherwise opens a new connection.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState

internal class ConnectToAction(private val viewModel: HomeViewModel, private val fresh: Boolean, private val s: ServerSelection) {
    suspend operator fun invoke(): Result<Unit> = if (!fresh && viewModel.tunnel.state.value is TunnelState.Connected) viewModel.tunnel.switchTo(s) else viewModel.tunnel.connect(s)
}
