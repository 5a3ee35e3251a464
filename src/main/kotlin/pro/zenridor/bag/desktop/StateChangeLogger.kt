/*
 * Prints to stderr only when the state string changes, with the time elapsed since t0.
 */
package pro.zenridor.bag.desktop

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import pro.zenridor.bag.data.api.Status

/** Диагностика: лог переходов состояния с таймингом от запуска. */
internal class StateChangeLogger(
    private val prev: Ref.ObjectRef<String>,
    private val t0: Long,
) : FlowCollector<Status?> {
    override suspend fun emit(value: Status?) {
        val cur = value?.state.orEmpty()
        if (cur != prev.element) {
            // t0 must come from System.nanoTime; for example, 2_500_000_000 ns divided by
            // 1_000_000 gives 2500 ms.
            System.err.println("  состояние ${cur} на ${(System.nanoTime() - t0) / 1_000_000} мс")
            prev.element = cur
        }
    }
}
