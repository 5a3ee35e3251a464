/*
 * Marks a single notice seen by sending only its id to the store.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.data.api.Notice
import pro.zenridor.bag.presentation.notices.NoticesStore

suspend fun markNoticeSeen(store: NoticesStore, cur: Notice) {
    store.markSeen(listOf(cur.id))
}
