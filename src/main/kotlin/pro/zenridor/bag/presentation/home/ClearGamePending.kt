/*
 * Resets the pending flag to null, a state distinct from both true and false.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState

private suspend fun clearGamePending(gamePending: MutableState<Boolean?>) {
    gamePending.value = null
}
