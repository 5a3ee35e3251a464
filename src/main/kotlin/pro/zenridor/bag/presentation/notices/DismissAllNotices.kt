/*
 * Calls the store's dismiss with an empty id list; NoticesStore decides what that covers.
 */
package pro.zenridor.bag.presentation.notices

suspend fun dismissAllNotices(store: NoticesStore) { store.dismiss(emptyList()) }
