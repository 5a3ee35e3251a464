/*
 * Maps a list index to its notice's key. The index must lie in range.
 */
package pro.zenridor.bag.presentation.notices

import pro.zenridor.bag.data.api.Notice

private class NoticeItemKey(
    private val key: (Notice) -> Any,
    private val items: List<Notice>,
) : (Int) -> Any by { i -> key(items[i]) }
