package pro.zenridor.bag.presentation

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide flag for whether the UI is on screen. */
object UiVisibility {
    /**
     * Starts as true, so readers see the UI as on screen until something sets it false.
     */
    val shown = MutableStateFlow(true)
}
