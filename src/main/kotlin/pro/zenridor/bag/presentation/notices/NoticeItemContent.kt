/*
 * Draws one lazy-list notice row, pairing its display model with a dismiss callback that runs the
 * store call in the given coroutine scope.
 */
package pro.zenridor.bag.presentation.notices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Notice

class NoticeItemContent(
    private val items: List<Notice>,
    private val scope: CoroutineScope,
    private val store: NoticesStore,
    private val tab: MutableState<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val n = items[index]
        val ui = NoticeUi.of(n)
        val onSecondTab = tab.value == 1
        // Keyed on scope, store and notice so recompositions reuse the lambda; tab.value is read
        // when dismissing, not now.
        val onDismiss: () -> Unit = remember(scope, store, n) { { scope.launch { dismissNotice(store, n, tab) } } }
        NoticeRow(ui, onSecondTab, onDismiss, Modifier.animateItem())
    }
}
