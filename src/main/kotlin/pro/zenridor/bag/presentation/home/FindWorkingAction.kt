package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState

internal class FindWorkingAction(private val viewModel: HomeViewModel) {
    /** Reload the server list, then switch or connect to Auto. */
    suspend operator fun invoke(): Result<Unit> {
        // A failed reload is ignored.
        runCatching { viewModel.tunnel.reloadServers() }
        // Auto is chosen after the reload, so the pick uses the newest list when the reload
        // worked.
        return if (viewModel.tunnel.state.value is TunnelState.Connected) viewModel.tunnel.switchTo(ServerSelection.Auto)
            else viewModel.tunnel.connect(ServerSelection.Auto)
    }
}
