/*
 * Each emitted show request marks the window shown and brings it forward through a WindowRaiser.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun watchShowRequests(
    showRequests: MutableSharedFlow<Unit>,
    shown: MutableState<Boolean>,
) {
    showRequests.collect(WindowRaiser(shown))
}
