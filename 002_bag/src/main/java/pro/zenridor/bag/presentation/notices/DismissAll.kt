/*
 * Calls the store's dismiss with an empty list of notice ids.
 */
package pro.zenridor.bag.presentation.notices

private suspend fun dismissAll(store: NoticesStore) = store.dismiss(emptyList())
