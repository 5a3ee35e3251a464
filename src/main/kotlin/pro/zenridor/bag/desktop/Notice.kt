/*
 * Title and text of one toast; the title also keys throttling in RebuildNotices.
 */
package pro.zenridor.bag.desktop

data class Notice(val title: String, val text: String, val onlyHidden: Boolean = false)
