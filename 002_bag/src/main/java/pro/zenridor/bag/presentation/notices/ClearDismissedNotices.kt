/*
 * Asks the notices store to clear the dismissed notices.
 */
package pro.zenridor.bag.presentation.notices

private suspend fun clearDismissedNotices(store: NoticesStore) = store.clearDismissed()
