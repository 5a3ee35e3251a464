package pro.zenridor.bag.presentation

import kotlinx.coroutines.flow.first

/**
 * Ожидание показа UI: возвращается при первом значении onScreen, равном true.
 */
suspend fun awaitOnScreen() {
    // Suspends until onScreen emits true; returns at once if it already holds true.
    UiVisibility.onScreen.first { it }
}
