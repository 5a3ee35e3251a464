/*
 * Renders one site group of a lazy list by index: a site row, then its visits ordered by
 * descending last when the site's name is in the open set or the query is non-empty. Each visit
 * gets a copy action that puts its line on the clipboard and records it in copied.
 */
package pro.zenridor.bag.presentation.logs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class SiteItemContent(
    val items: List<SiteGroup>,
    val query: String,
    val clipboard: ClipboardManager,
    val open: MutableState<Set<String>>,
    val copied: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val group = items[i]
        // A non-empty search query expands every site.
        val expanded = group.site in open.value || query.isNotEmpty()
        val onToggle: () -> Unit = remember(group) {
            {
                // Toggles membership, so a site name appears in the set at most once.
                open.value = if (group.site in open.value) open.value - group.site else open.value + group.site
            }
        }
        SiteRow(group, expanded, onToggle)
        if (expanded) {
            for (visit in group.visits.sortedByDescending { it.last }) {
                // Keyed on visit and clipboard so the lambda is rebuilt only when either changes.
                val onCopy = remember(visit, clipboard) {
                    {
                        // "host addr:port route", host left out when empty
                        val line = listOfNotNull(visit.host.ifEmpty { null }, "${visit.addr}:${visit.port}", routeLabel(visit.route)).joinToString(" ")
                        clipboard.setText(AnnotatedString(line))
                        copied.value = line
                    }
                }
                VisitRow(visit, onCopy)
            }
        }
    }
}
