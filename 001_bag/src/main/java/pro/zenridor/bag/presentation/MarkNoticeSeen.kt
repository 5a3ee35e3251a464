/*
 * Forwards to the notices store, wrapping the one notice's id in a single-element list.
 */
package pro.zenridor.bag.presentation

import pro.zenridor.bag.data.api.Notice
import pro.zenridor.bag.presentation.notices.NoticesStore

/**
 * Пометить одно уведомление «прочитанным».
 */
internal suspend fun markNoticeSeen(notices: NoticesStore, n: Notice) {
    notices.markSeen(listOf(n.id))
}
