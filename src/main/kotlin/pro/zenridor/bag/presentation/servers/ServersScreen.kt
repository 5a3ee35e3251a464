/*
 * Shows the server picker: it collects the tunnel's server list, status and loading flag and the
 * home view model's UI state, groups servers by country and renders a header followed by one row
 * per country. The header holds the connection notices, the Auto tile and the ping button. Every
 * choice goes through pick, which first updates the view model and then calls onPicked. A ping
 * check runs probeServers in the screen's coroutine scope and flips a shared probing flag. While
 * that flag is set, the tiles are disabled, latencies turn into dots and the country order stays
 * fixed. Each country row is delegated to ServersItemContent, which receives the shared open set
 * and the probing flag; the helper lambdas at the end build pieces of those rows.
 */
package pro.zenridor.bag.presentation.servers

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.BagTile
import pro.zenridor.bag.design.components.FlagCircle
import pro.zenridor.bag.design.components.LatencyText
import pro.zenridor.bag.design.components.ProbingDots
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.CountryGroup
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.domain.groupByCountry
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.domain.protocolLabel
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController

private var unusedGroup: CountryGroup? = null

/**
 * The advanced flag adds protocol labels and masking marks to the tiles, and onPicked runs after
 * any selection is made.
 */
@Composable
fun ServersScreen(tunnel: ApiTunnelController, home: HomeViewModel, advanced: Boolean = false, onPicked: () -> Unit) {
    val servers by tunnel.servers.collectAsState()
    val status by tunnel.status.collectAsState()
    val ui by home.ui.collectAsState()
    // Ping checks are allowed only when this is false, and the notices in the header appear only
    // when it is true.
    val connected = ui.state is TunnelState.Connected
    // This is non-null only for a single-server selection, and selectedCountry below is non-null
    // only for a whole-country selection; when both are null, the Auto tile counts as selected.
    val selectedName = (ui.selection as? ServerSelection.Server)?.name
    val selectedCountry = (ui.selection as? ServerSelection.Country)?.code
    // Country codes of expanded groups, held with remember so they last across recompositions.
    val open = remember { mutableStateOf<Set<String>>(emptySet()) }
    val probing = remember { mutableStateOf(false) }
    val probeNote = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Страны по лучшему пингу; страны без замера — в конце.
    val sorted = remember(servers) { groupByCountry(servers).sortedWith(compareBy(nullsLast(naturalOrder())) { it.bestMs }) }
    // Во время пинга порядок стран замораживается, чтобы список не прыгал: новые значения
    // обновляют только карточки. По окончании пинга порядок снова берётся из сортировки.
    val frozen = remember { mutableStateOf<List<String>?>(null) }
    // When probing turns true, this snapshots the current country order; when it turns false, the
    // snapshot is cleared. Because the effect is keyed only on the flag, ping results that arrive
    // mid-check do not refresh the snapshot.
    LaunchedEffect(probing.value) { frozen.value = if (probing.value) sorted.map { it.code } else null }
    val order = frozen.value
    // Example: the snapshot is [DE, NL, FI] and the fresh sort is [NL, FI, DE]; indexOf restores
    // DE, NL, FI. A country missing from the snapshot gets Int.MAX_VALUE and goes last, and
    // sortedBy is stable, so several new ones keep their ping order.
    val groups = if (order == null) sorted else sorted.sortedBy { code -> order.indexOf(code.code).let { if (it < 0) Int.MAX_VALUE else it } }
    // Выбран конкретный сервер — его страна раскрывается сама.
    LaunchedEffect(selectedName, sorted) {
        // No group matches when the selection is not a server (selectedName is null), and then
        // nothing changes. The effect only adds codes, so a user can still collapse the group, but
        // it reopens whenever the server list changes and sorted is rebuilt.
        val g = sorted.firstOrNull { g -> g.servers.any { it.name == selectedName } } ?: return@LaunchedEffect
        open.value = open.value + g.code
    }
    val loading by tunnel.serversLoading.collectAsState()

    // The first item is the header, followed by one item per country and an empty-state item when
    // there are no groups.
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp)) {
        item {
            if (connected) {
                Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 12.dp), verticalAlignment = Alignment.Top) {
                    BagIcon(BagIcons.Info, 17.dp, BagColors.hint, modifier = Modifier.padding(top = 1.dp))
                    androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                    Text(tr("Пинг серверов можно проверить, когда туннель отключён"), color = BagColors.hint, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
                }
                // На каком сервере сейчас нейросети — показываем его страну.
                val ai = status?.aiExit.orEmpty()
                if (ai.isNotEmpty()) {
                    // This falls back to the raw exit name when no server has that name or its
                    // country is empty.
                    val aiCountry = servers.firstOrNull { it.name == ai }?.country?.ifEmpty { null } ?: ai
                    Text("${tr("Нейросети")} · $aiCountry", color = BagColors.hint, fontSize = 13.5.sp, maxLines = 1, modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp))
                }
            }
            // Авто выбрал страну, но она не ответила — говорим об этом прямо.
            val from = status?.autoFrom.orEmpty()
            // The warning needs all three conditions: a live connection, Auto as the selection and
            // a non-empty autoFrom from the core.
            if (connected && ui.selection is ServerSelection.Auto && from.isNotEmpty()) {
                // This shows the translated country name when autoFrom matches a group code, and
                // otherwise the raw value.
                val pick = groups.firstOrNull { it.code == from }?.let { tr(it.name) } ?: from
                Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 12.dp), verticalAlignment = Alignment.Top) {
                    BagIcon(BagIcons.Info, 17.dp, BagColors.warn, modifier = Modifier.padding(top = 1.dp))
                    androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                    Text(trf("{chosen} не отвечала — включён автовыбор", "chosen" to pick), color = BagColors.warn, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
                }
            }
            // The bolt icon is highlighted whenever no single server is picked, but the tile
            // counts as selected only when no country is picked either. So with a Country
            // selection, the icon is filled while the tile is unselected.
            BagTile(tr("Автоматически"), tr("Самый быстрый рабочий сервер"), leading = { BagIcon(BagIcons.Bolt, 22.dp, if (selectedName == null) BagColors.brand else BagColors.hint, filled = selectedName == null) }, selected = (selectedName == null && selectedCountry == null), onClick = { pick(home, onPicked, ServerSelection.Auto) }, enabled = !probing.value)
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Страны"), color = BagColors.hint, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The check is launched in the composition's scope, so leaving the screen cancels
                // it, and the finally block in probeServers then clears the flag.
                BagTextButton(if (probing.value) tr("Проверяю…") else tr("Проверить пинг"), enabled = !connected && !probing.value, onClick = { scope.launch { probeServers(probing, probeNote, tunnel) } }) {
                    if (probing.value) CircularProgressIndicator(Modifier.size(16.dp), color = BagColors.brand, strokeWidth = 2.dp)
                    else BagIcon(BagIcons.Gauge, 18.dp, if (connected) BagColors.hint else BagColors.brand)
                }
            }
            Spacer(Modifier.height(6.dp))
            if (probing.value) {
                Text(tr("Каждый сервер проверяется по очереди, это займёт до минуты."), color = BagColors.hint, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
            } else if (probeNote.value != null) {
                Text(probeNote.value!!, color = BagColors.warn, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
            }
        }
        // Keying rows by country code keeps each row's identity when the order changes. The row
        // lambda ignores the item and passes the whole list with the index.
        itemsIndexed(groups, key = { _, g -> g.code }) { index, _ ->
            ServersItemContent(groups, advanced, selectedCountry, home, onPicked, selectedName, open, probing)(this, index)
        }
        // The loading flag decides between a loading message and a hint to refresh.
        if (groups.isEmpty()) item { Text(if (loading) tr("Загружаю список серверов…") else tr("Серверов пока нет. Нажмите ↻ вверху, чтобы обновить"), color = BagColors.hint, textAlign = TextAlign.Center, modifier = Modifier.padding(24.dp).fillMaxWidth()) }
    }
}

// Метка сервера без названия страны: «Европа 1» → «1». Если после этого ничего не осталось —
// показываем метку целиком.
fun shortLabel(g: CountryGroup, p: BagServer): String = p.label.removePrefix(tr(g.name)).trim().ifEmpty { p.label }

// Эмблема страны: свой сервер — ключ, неизвестная страна — сервер, иначе круглый флаг.
@Composable
private fun FlagOf(code: String, width: Dp) {
    // "own" and "?" are group codes that have no flag, so they get an icon instead.
    when (code) {
        "own" -> BagIcon(BagIcons.Key, 20.dp, BagColors.hint)
        "?" -> BagIcon(BagIcons.Server, 20.dp, BagColors.hint)
        else -> FlagCircle(code, width)
    }
}

@Composable
fun ServerTile(p: BagServer, selectedName: String?, probing: Boolean, advanced: Boolean, leading: @Composable () -> Unit, onClick: () -> Unit) {
    // Example: in advanced mode an own server reads "мой сервер · " followed by its protocol
    // label; outside advanced mode a non-own server gets an empty subtitle.
    val subtitle = if (advanced) (if (p.own) tr("мой сервер · ") else "") + protocolLabel(p) else (if (p.own) tr("мой сервер") else "")
    BagTile(
        title = p.label,
        subtitle = subtitle,
        leading = leading,
        selected = selectedName == p.name,
        onClick = onClick,
        trailing = { if (probing) ProbingDots() else LatencyText(p.latencyMs) },
        // Отметка маскировки видна только в расширенном режиме.
        masked = advanced && p.masked,
        enabled = !probing,
    )
}

/**
 * Selection is applied before onPicked, so the caller reacts to a selection that is already
 * stored.
 */
private fun pick(home: HomeViewModel, onPicked: () -> Unit, sel: ServerSelection) { home.select(sel); onPicked() }

/**
 * One ping check of every server. Setting probing first freezes the country order and disables
 * the tiles before any result arrives; the old note is dropped so a stale message never sits
 * beside fresh results, and a failed check leaves its reason as the note. The finally block
 * clears the flag even if the coroutine is cancelled, so the tiles are not left disabled.
 */
private suspend fun probeServers(probing: MutableState<Boolean>, probeNote: MutableState<String?>, tunnel: ApiTunnelController) {
    probing.value = true
    probeNote.value = null
    try {
        // A successful probe leaves the note null; any thrown error becomes a readable note
        // through humanError of its message.
        probeNote.value = runCatching { tunnel.probe() }.exceptionOrNull()?.let { humanError(it.message) }
    } finally {
        probing.value = false
    }
}

// Pieces of the rows that ServersItemContent draws.

internal fun isProbing(probing: MutableState<Boolean>): Boolean = probing.value

/** The country's emblem at the start of a tile. */
internal fun groupContent(g: CountryGroup): @Composable () -> Unit = { FlagOf(g.code, 28.dp) }

/** Picks one server by name. */
internal fun serverAction(s: BagServer, home: HomeViewModel, onPicked: () -> Unit): () -> Unit = { pick(home, onPicked, ServerSelection.Server(s.name)) }

/** Picks the whole country; the core chooses its server. */
internal fun tileActionFor(g: CountryGroup, home: HomeViewModel, onPicked: () -> Unit): () -> Unit = { pick(home, onPicked, ServerSelection.Country(g.code)) }

/** Opens a closed group and closes an open one. */
internal fun groupExpandAction(openCountries: MutableState<Set<String>>, expanded: Boolean, g: CountryGroup): () -> Unit =
    { openCountries.value = if (expanded) openCountries.value - g.code else openCountries.value + g.code }

/** The country's best ping, or dots while a check runs. */
internal fun badgeContent(g: CountryGroup, probing: MutableState<Boolean>): @Composable () -> Unit =
    { if (probing.value) ProbingDots() else LatencyText(g.bestMs) }
