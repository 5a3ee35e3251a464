/*
 * Marks a single notice as seen by passing only its id.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.data.api.Notice
import pro.zenridor.bag.presentation.notices.NoticesStore

internal suspend fun markNoticeSeen(notices: NoticesStore, notice: Notice) {
    notices.markSeen(listOf(notice.id))
}
