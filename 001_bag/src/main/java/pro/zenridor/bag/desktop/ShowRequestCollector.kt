package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import java.awt.Frame
import java.awt.Window
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] for show requests: shows the window and pulls it to the
 * front.
 */
internal class ShowRequestCollector(private val shown: MutableState<Boolean>) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Setting shown first lets the window start showing during the delay below.
        shown.value = true
        // Give the window a moment to show before bringing it to the front;
        // it is found by its title among the showing frames.
        delay(50)
        // If no showing frame has that exact title, find returns null and nothing is raised.
        Window.getWindows()
            .find { it.isShowing && it is Frame && it.title == "Bag route" }
            ?.toFront()
    }
}
