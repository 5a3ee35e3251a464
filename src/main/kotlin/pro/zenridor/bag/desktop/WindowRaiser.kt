/*
 * Handles a show request by setting the visibility flag, waiting briefly, then raising the first
 * showing frame titled Bag route.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import java.awt.Frame
import java.awt.Window
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class WindowRaiser(
    private val shown: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        shown.value = true
        // Короткая пауза, чтобы окно успело появиться, прежде чем поднимать его наверх.
        delay(50)
        // If no matching frame is found, nothing is raised.
        Window.getWindows()
            .firstOrNull { w -> w.isShowing && w is Frame && w.title == "Bag route" }
            ?.toFront()
    }
}
