/*
 * Maps a list index to the content type of its notice, for lazy lists.
 */
package pro.zenridor.bag.presentation.notices

import pro.zenridor.bag.data.api.Notice

private class NoticeItemContentType(
    private val contentType: (Notice) -> Any?,
    private val items: List<Notice>,
) : (Int) -> Any? by { i -> contentType(items[i]) }
