package pro.zenridor.bag.presentation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Global UI visibility state: [shown] and [onScreen] both start out true.
 */
object UiVisibility {
    val shown = MutableStateFlow(true)
    val onScreen = MutableStateFlow(true)
}

/** Suspends until [UiVisibility.onScreen] is true. */
suspend fun awaitOnScreen() {
    // Returns at once when already true; otherwise waits for the next true value.
    UiVisibility.onScreen.first { it }
}
