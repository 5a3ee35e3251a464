/*
 * Shows on Home the first notice in the store's list that is unread, not dismissed and whose id is
 * not in homeShown. The notice is drawn as a BagNotice with a link to all notices. Hiding records
 * the id with hideFromHome right away, then marks the notice seen in a coroutine.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.notices.NoticeUi
import pro.zenridor.bag.presentation.notices.NoticesStore

/** Home card with the newest unread service notice not yet taken off Home; "Hide" takes it off
 *  and marks it read. */
@Composable
internal fun NoticesCard(store: NoticesStore, onNotices: () -> Unit) {
    val items by store.items.collectAsState()
    val hidden by store.homeShown.collectAsState()
    val scope = rememberCoroutineScope()
    // Returns early when no notice qualifies, so neither the card nor the spacer below is drawn.
    val cur = items.firstOrNull { !it.seen && !it.dismissed && it.id !in hidden } ?: return
    val n = NoticeUi.of(cur)
    // hideFromHome runs before the launched markNoticeSeen, so the id is recorded without waiting
    // for that suspend call.
    BagNotice(
        n.text, n.tint, n.icon,
        action = tr("Все уведомления"), onAction = onNotices,
        title = n.title,
        dismiss = tr("Скрыть"),
        onDismiss = { store.hideFromHome(cur.id); scope.launch { markNoticeSeen(store, cur) } },
    )
    Spacer(Modifier.height(12.dp))
}
