/*
 * Resets the shared pending-game flag to null each time the action is invoked.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState

internal class ClearGamePendingAction(private val gamePending: MutableState<Boolean?>) {
    operator fun invoke() {
        gamePending.value = null
    }
}
