/*
 * Dismisses one notice by id, passing whether tab index 1 is selected.
 */
package pro.zenridor.bag.presentation.notices

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.Notice

suspend fun dismissNotice(store: NoticesStore, notice: Notice, tab: MutableState<Int>) {
    store.dismiss(listOf(notice.id), tab.value == 1)
}
