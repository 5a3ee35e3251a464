package pro.zenridor.bag.presentation.logs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

// A site row, followed by its visits (newest first) while expanded; a non-empty query expands every site.
@Composable
internal fun LazyItemScope.SiteItem(
    g: SiteGroup,
    q: String,
    clipboard: ClipboardManager,
    open: MutableState<Set<String>>,
    copied: MutableState<Boolean>,
) {
    // A non-empty query forces expansion without touching open, so clearing the query restores
    // each site's own expanded state.
    val expanded = g.site in open.value || q.isNotEmpty()
    val toggle = remember(g) {
        {
            // Membership in open is the only record of a user toggle; clicking while a query
            // forces expansion still flips it, with effect once the query is empty.
            open.value = if (g.site in open.value) open.value - g.site else open.value + g.site
            Unit
        }
    }
    SiteRow(g, expanded, toggle)
    if (expanded) {
        // Sorts a copy on every recomposition; g.visits keeps its order.
        g.visits.sortedByDescending { it.ts }.forEach { visit ->
            val onCopy = remember(visit, clipboard) {
                {
                    clipboard.setText(
                        AnnotatedString(
                            buildString {
                                append(visit.ts)
                                append("  ")
                                append(visit.detailed)
                            },
                        ),
                    )
                    // Set on every copy.
                    copied.value = true
                    Unit
                }
            }
            VisitRow(visit, onCopy)
        }
    }
}
