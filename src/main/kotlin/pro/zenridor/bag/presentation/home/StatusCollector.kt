/*
 * Mirrors each tunnel status into the home view model by clearing errors, syncing the selection
 * with the reported pick, and turning byte-counter deltas into rates. Null statuses are skipped.
 */
package pro.zenridor.bag.presentation.home

import kotlinx.coroutines.flow.FlowCollector
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.nowEpochMillis

internal class StatusCollector(private val viewModel: HomeViewModel) : FlowCollector<Status?> {
    override suspend fun emit(st: Status?) {
            val status = st ?: return
            // Connected and not busy: clear the error state. Busy itself is left untouched.
            if (status.connected && !viewModel.busy.value) {
                viewModel.error.value = null
                viewModel.pqFailed.value = false
            }
            // A selected country that Auto came from goes back to Auto.
            val sel = viewModel.selection.value
            if (status.autoFrom.isNotEmpty() && sel is ServerSelection.Country && sel.code == status.autoFrom) {
                viewModel.selection.value = ServerSelection.Auto
            }
            // The pick is adopted only when idle with no active switch, so a pending user choice
            // is not overwritten.
            if (status.connected && !viewModel.busy.value && viewModel.switchJob?.isActive != true) {
                val core = viewModel.selectionOf(status.pick)
                if (!viewModel.samePick(viewModel.selection.value, core)) viewModel.selection.value = core
            }
            val now = nowEpochMillis()
            if (status.connected && viewModel.lastUp >= 0 && now > viewModel.lastAt) {
                // Example: up rising by 500000 over 2000 ms gives dt 2.0 and a rate of 250000 per
                // second; drops clamp to 0.
                val dt = (now - viewModel.lastAt) / 1000.0
                viewModel.rates.value = maxOf(0.0, (status.up - viewModel.lastUp) / dt) to maxOf(0.0, (status.down - viewModel.lastDown) / dt)
            } else viewModel.rates.value = 0.0 to 0.0
            // Saved even when disconnected, so the next delta starts from this sample.
            viewModel.lastUp = status.up; viewModel.lastDown = status.down; viewModel.lastAt = now
        }
}
