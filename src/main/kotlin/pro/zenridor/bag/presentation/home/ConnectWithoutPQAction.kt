package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.data.api.SettingsUpdate

internal class ConnectWithoutPQAction(private val viewModel: HomeViewModel) {
    /** Turn PQ off in the tunnel settings, then connect to the current selection. */
    suspend operator fun invoke(): Result<Unit> = runCatching {
        val s = viewModel.tunnel.api.settings()
        viewModel.tunnel.api.updateSettings(SettingsUpdate(tunnel = s.tunnel.copy(pq = false)))
    }.also { saved ->
        saved.onFailure { e -> return Result.failure(e) }
    }.let { viewModel.tunnel.connect(viewModel.selection.value) }
}
