/*
 * Draws one lazy-list row per country group: a lone server appears as a single tile, and larger
 * groups as a collapsible header with indented server tiles. Open groups are tracked by code in
 * the shared openCodes set. Selection, probing and the advanced ping flag are passed to every
 * tile.
 */
package pro.zenridor.bag.presentation.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.components.BagTile
import pro.zenridor.bag.domain.CountryGroup
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.home.HomeViewModel

/**
 * Every element of items must be a CountryGroup; the unchecked cast throws otherwise.
 */
class ServersItemContent(
    private val items: List<Any>,
    private val selectedName: String?,
    private val advanced: Boolean,
    private val home: HomeViewModel,
    private val onPicked: () -> Unit,
    private val openCodes: MutableState<Set<String>>,
    private val probing: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val g = item as CountryGroup
        // Only one-server groups skip the header; an empty group reaches the else branch and shows
        // a header with no rows.
        if (g.servers.size == 1) {
            val p = g.servers.first()
            // The remembered pick action keeps the same instance across recompositions until home,
            // onPicked or the server change.
            ServerTile(
                p, selectedName,
                probing = probing.value,
                showPing = advanced,
                top = groupSummaryLambda(g),
                onClick = remember(home, onPicked, p) { ServerPickAction(p, home, onPicked) },
            )
            Spacer(Modifier.height(8.dp))
        } else {
            // Reading openCodes.value makes this row recompose whenever any group is opened or
            // closed.
            val isOpen = g.code in openCodes.value
            val hasSelected = g.servers.any { it.name == selectedName }
            // The selected-server lookup runs only when hasSelected is true, so first always finds
            // a match.
            val subtitle = plural(g.servers.size, "сервер", "сервера", "серверов") +
                if (hasSelected) " · ${trf("выбран {name}", "name" to shortLabel(g, g.servers.first { it.name == selectedName }))}" else ""
            // The toggle action is rebuilt whenever isOpen flips, so it always sees the current
            // open state.
            BagTile(
                title = tr(g.name),
                subtitle = subtitle,
                leading = groupTitleLambda(g),
                selected = hasSelected && !isOpen, // collapsed header still shows it owns the selection
                onClick = remember(isOpen, g) { ToggleOpenAction(openCodes, isOpen, g) },
                trailing = groupBodyLambda(g, isOpen, probing),
            )
            Spacer(Modifier.height(8.dp))
            if (isOpen) {
                // Rows are indented 22dp under the header and spaced 6dp apart, tighter than the
                // 8dp between groups.
                Column(
                    modifier = Modifier.padding(start = 22.dp, bottom = 2.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    g.servers.forEach { p ->
                        ServerTile(p, selectedName, probing = probing.value, showPing = advanced, top = groupRowLambda(g), onClick = remember(home, onPicked, p) { ServerPickAction(p, home, onPicked) })
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}
