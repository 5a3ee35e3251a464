/*
 * Wraps the dismissal of one notice as a no-argument callback. Each call starts a new coroutine
 * running dismissNotice.
 */
package pro.zenridor.bag.presentation.notices

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Notice

internal class DismissNoticeAction(
    private val scope: CoroutineScope,
    private val store: NoticesStore,
    private val notice: Notice,
    private val tab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once, and the suspend work runs in scope.
        scope.launch { dismissNotice(store, notice, tab) }
    }
}
