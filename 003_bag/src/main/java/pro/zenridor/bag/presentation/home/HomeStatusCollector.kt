/*
 * Keeps the previous sample's counters and time on the view model, so each call computes rates
 * against the sample before it.
 */
package pro.zenridor.bag.presentation.home

import kotlinx.coroutines.flow.FlowCollector
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.nowEpochMillis

/** Derives the live up/down rate from the difference between successive status samples. */
internal class HomeStatusCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<Status?> {
    override suspend fun emit(value: Status?) {
        val s = value ?: return
        val now = nowEpochMillis()
        // A negative lastUp means there is no prior sample, so rates stay zero. For example, up
        // going from 5000 to 7000 over 2000 ms gives 1000 per second.
        if (s.connected && viewModel.lastUp >= 0 && now > viewModel.lastAt) {
            val dt = (now - viewModel.lastAt) / 1000.0
            viewModel.rates.value = ((s.up - viewModel.lastUp) / dt).coerceAtLeast(0.0) to
                ((s.down - viewModel.lastDown) / dt).coerceAtLeast(0.0)
        } else {
            viewModel.rates.value = 0.0 to 0.0
        }
        viewModel.lastUp = s.up; viewModel.lastDown = s.down; viewModel.lastAt = now
    }
}
