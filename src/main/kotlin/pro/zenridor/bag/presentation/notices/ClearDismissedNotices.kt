/*
 * Asks the store to clear notices already dismissed.
 */
package pro.zenridor.bag.presentation.notices

suspend fun clearDismissedNotices(store: NoticesStore) { store.clearDismissed() }
