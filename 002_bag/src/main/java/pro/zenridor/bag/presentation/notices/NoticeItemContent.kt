/*
 * Draws the lazy-list row for one notice index: it maps the notice to NoticeUi and gives NoticeRow
 * a remembered dismiss callback.
 */
package pro.zenridor.bag.presentation.notices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Notice

private class NoticeItemContent(
    private val items: List<Notice>,
    private val scope: CoroutineScope,
    private val store: NoticesStore,
    private val tab: MutableState<Int>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val n = items[i]; val ui = NoticeUi.of(n); val showDismiss = tab.value == 1
        // The callback is rebuilt when the scope, store or notice changes. tab stays the same
        // state object, so its value is read when the callback fires.
        val cb = remember(this.scope, store, n) { DismissNoticeAction(this.scope, store, n, tab) }
        NoticeRow(ui, showDismiss, cb, with(scope) { Modifier.animateItem() })
    }
}
