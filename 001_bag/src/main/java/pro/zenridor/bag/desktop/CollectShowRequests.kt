package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Shows the window and pulls it to the front on each of [showRequests].
 * Collects until cancelled.
 */
internal suspend fun collectShowRequests(
    showRequests: MutableSharedFlow<Unit>,
    shown: MutableState<Boolean>,
) {
    // Each emission runs in turn, so the 50 ms delay holds back the next request.
    showRequests.collect(ShowRequestCollector(shown))
}
