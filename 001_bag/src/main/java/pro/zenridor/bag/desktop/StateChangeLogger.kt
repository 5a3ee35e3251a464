/*
 * Prints each tunnel state change to stderr with milliseconds since t0, dropping repeats by
 * comparing with the previous state; a null status counts as an empty state.
 */
package pro.zenridor.bag.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.zenridor.bag.data.api.Status

/** Диагностика: лог смены состояния туннеля. */
internal class StateChangeLogger(private val t0: Long) : FlowCollector<Status?> {
    private var prev = ""
    override suspend fun emit(value: Status?) {
        val cur = value?.state.orEmpty()
        if (cur != prev) {
            System.err.println("  состояние $cur на ${(System.nanoTime() - t0) / 1_000_000} мс")
            prev = cur
        }
    }
}
