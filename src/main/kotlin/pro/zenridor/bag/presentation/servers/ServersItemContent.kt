/*
 * Renders one row of a lazy server list from a CountryGroup and picks one of three layouts. In
 * advanced mode, or for groups coded "own" or "?", a group with one server shows a single
 * ServerTile. A larger group shows an expandable BagTile, and its open state lives in the shared
 * openCountries set. Other groups show one country tile that is inactive while probing is true.
 * Each layout works out selection from selectedCountry and selectedName and remembers its click
 * handlers.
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
 * openCountries and probing are MutableState objects passed in by the caller, so every row built
 * from the same objects reads the same expansion set and probing flag.
 */
internal class ServersItemContent(
    private val items: List<CountryGroup>,
    private val advanced: Boolean,
    private val selectedCountry: String?,
    private val home: HomeViewModel,
    private val onPicked: () -> Unit,
    private val selectedName: String?,
    private val openCountries: MutableState<Set<String>>,
    private val probing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or this lookup throws.
        val g = items[index]
        if (advanced || g.code == "own" || g.code == "?") {
            if (g.servers.size == 1) {
                val s = g.servers.first()
                val on = isProbing(probing)
                val contentAction = groupContent(g)
                // Keyed on home, onPicked and the server, so the handler is rebuilt only when one
                // of them changes.
                val clickAction = remember(home, onPicked, s) { serverAction(s, home, onPicked) }
                ServerTile(s, selectedName, on, advanced, contentAction, clickAction)
                Spacer(Modifier.height(8.dp))
            } else {
                // Group card: header click toggles expansion; the expanded body
                // lists the group's servers, each of which can be picked individually.
                val expanded = openCountries.value.contains(g.code)
                // The group counts as selected when any of its servers has the selected name.
                val isGroupSelected = g.servers.any { it.name == selectedName }
                val contentAction = groupContent(g)
                val groupSubtitle = run {
                    val base = "${plural(g.servers.size, "сервер", "сервера", "серверов")}"
                    if (isGroupSelected) {
                        // This first() call cannot fail, because isGroupSelected has already
                        // confirmed that a matching server exists.
                        val pickedName = g.servers.first { it.name == selectedName }
                        val pickedShort = shortLabel(g, pickedName)
                        "$base · ${trf("выбран {name}", "name" to pickedShort)}"
                    } else base
                }
                // Keyed on expanded, so after each toggle the handler is rebuilt with the new
                // state and does not keep the old one.
                val clickAction = remember(expanded, g) { groupExpandAction(openCountries, expanded, g) }
                // The header is highlighted only while collapsed, because an expanded group shows
                // the selection on the picked server's own tile.
                BagTile(
                    tr(g.name),
                    groupSubtitle,
                    contentAction,
                    isGroupSelected && !expanded,
                    clickAction,
                    groupBadgeContent(g, expanded, probing),
                )
                Spacer(Modifier.height(8.dp))

                if (expanded) {
                    Column(
                        modifier = Modifier.padding(start = 22.dp, bottom = 2.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        g.servers.forEach { s ->
                            val contentActionExp = groupContent(g)
                            val clickActionExp = remember(home, onPicked, s) { serverAction(s, home, onPicked) }
                            ServerTile(s, selectedName, isProbing(probing), advanced, contentActionExp, clickActionExp)
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
            }
        } else {
            // A country tile is selected either by its code or by holding the selected server.
            val isSelected = selectedCountry == g.code || g.servers.any { it.name == selectedName }
            val tileTitle = tr(g.name)
            val tileSubtitle = ""
            val content = groupContent(g)
            val clickAction = remember(home, onPicked, g) { tileActionFor(g, home, onPicked) }
            // active is false while probing, so the tile is shown inactive during a probe.
            BagTile(tileTitle, tileSubtitle, content, isSelected, clickAction, badgeContent(g, probing), active = !isProbing(probing))
            Spacer(Modifier.height(8.dp))
        }
    }
}
