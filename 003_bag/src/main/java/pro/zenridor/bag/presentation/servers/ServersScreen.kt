/*
 * Renders the server-picking screen as one lazy list: an automatic-choice tile, a ping-check
 * button with a status line, then a collapsible tile per country group with its servers listed
 * beneath when open. Server data comes from the tunnel controller's servers flow, and the current
 * selection and tunnel state come from the home view model's ui flow. Any pick goes through the
 * view model's select and then onPicked. Remembered local state tracks open groups, whether a
 * probe runs, the probe's message and the country order frozen for the probe's duration.
 */
package pro.zenridor.bag.presentation.servers

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.BagTile
import pro.zenridor.bag.design.components.FlagBadge
import pro.zenridor.bag.design.components.LatencyText
import pro.zenridor.bag.design.components.ProbingDots
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.CountryGroup
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.domain.groupByCountry
import pro.zenridor.bag.domain.protocolLabel
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController

private var unusedGroup: CountryGroup? = null

/**
 * Экран «Серверы»: автоматический выбор и раскрывающийся список стран с серверами.
 */
@Composable
fun ServersScreen(
    tunnel: ApiTunnelController,
    home: HomeViewModel,
    advanced: Boolean = false,
    onPicked: () -> Unit,
) {
    // Both flows are collected as Compose state, so any new server list or ui value recomposes the
    // whole screen and recomputes the grouping and sorting below.
    val servers by tunnel.servers.collectAsState()
    val ui by home.ui.collectAsState()
    val connected = ui.state is TunnelState.Connected
    // Null whenever the selection is not a specific server, such as Auto; the automatic tile then
    // shows as selected and no country tile matches.
    val selectedName = (ui.selection as? ServerSelection.Server)?.name

    // Holds country codes, not indexes, so open groups stay open when the sorted order changes.
    val openGroups = remember { mutableStateOf<Set<String>>(emptySet()) }
    val probing = remember { mutableStateOf(false) }
    // Сообщение о неудачной проверке пинга, показывается под кнопкой.
    val probeNote = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The view model gets the selection before onPicked runs, so the caller already sees the new
    // choice when it reacts, for example by navigating away.
    fun pick(sel: ServerSelection) {
        home.select(sel)
        onPicked()
    }

    // Наименьший известный пинг страны всплывает выше. Группы без пинга — ниже,
    // в исходном порядке (сортировка стабильна).
    val sorted = groupByCountry(servers).sortedWith(compareBy(nullsLast()) { it.bestMs })

    // На время проверки порядок стран фиксируем, чтобы список не прыгал
    // по мере прихода результатов. Пинг обновляется на месте.
    val frozen = remember { mutableStateOf<List<String>?>(null) }
    // While probing, the first composition captures the current order of codes and later ones
    // reuse it. Example: frozen [de, nl] and fresh sort [nl, de, fr] give indexes 1, 0 and -1; fr
    // maps to Int.MAX_VALUE, so the list stays de, nl, fr, with new groups at the end.
    val groups = if (probing.value) {
        val order = frozen.value ?: sorted.map { it.code }.also { frozen.value = it }
        sorted.sortedWith(compareBy { order.indexOf(it.code).let { i -> if (i < 0) Int.MAX_VALUE else i } })
    } else {
        // Cleared whenever no probe runs, so the next probe freezes the order current at its start
        // rather than an old one.
        frozen.value = null
        sorted
    }

    // Страну с выбранным сервером держим раскрытой.
    for (g in groups) {
        // Runs on every composition; adding a code already in the set leaves it unchanged.
        if (g.servers.any { it.name == selectedName }) {
            openGroups.value = openGroups.value + g.code
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 16.dp),
    ) {
        // The first item carries the automatic tile, the section header with the probe button, and
        // the status line.
        item {
            // Disabled during a probe, as are all server tiles, so the selection cannot change
            // while results arrive.
            BagTile(
                label = tr("Автоматически"),
                sub = tr("Самый быстрый рабочий сервер"),
                leading = {
                    BagIcon(
                        BagIcons.Bolt,
                        22.dp,
                        if (selectedName == null) BagColors.brand else BagColors.hint,
                        selectedName == null,
                    )
                },
                selected = selectedName == null,
                onClick = { pick(ServerSelection.Auto) },
                enabled = !probing.value,
            )
            Spacer(Modifier.height(16.dp))
            // Кнопка проверки пинга сразу для всех серверов.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("Страны"),
                    color = BagColors.hint,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                val checkLabel = if (probing.value) {
                    tr("Проверяю…")
                } else {
                    tr("Проверить пинг")
                }
                // Enabled only when the tunnel is disconnected and no probe is running, so this
                // button cannot start a second probe on top of the first.
                BagTextButton(
                    label = checkLabel,
                    enabled = !connected && !probing.value,
                    leading = {
                        if (probing.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = BagColors.brand,
                            )
                        } else {
                            BagIcon(
                                BagIcons.Gauge,
                                18.dp,
                                if (connected) BagColors.hint else BagColors.brand,
                            )
                        }
                    },
                    onClick = {
                        scope.launch {
                            // Setting probing first freezes the country order and swaps latency
                            // for dots before the suspend call starts.
                            probing.value = true
                            probeNote.value = null
                            try {
                                // Whatever string probeServers returns, or null, becomes the
                                // message shown under the button.
                                probeNote.value = tunnel.probeServers()
                            } finally {
                                // In finally so the button and tiles come back even if
                                // probeServers throws or the composition's scope is cancelled.
                                probing.value = false
                            }
                        }
                    },
                )
            }
            Spacer(Modifier.height(6.dp))
            val note = probeNote.value
            // Branch order sets priority: the connected hint hides a running-probe hint and a
            // stored message, and the running hint hides the message.
            when {
                // При подключённом туннеле проверка недоступна.
                connected -> Text(
                    tr("Пинг можно проверить, когда туннель отключён."),
                    color = BagColors.hint,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                probing.value -> Text(
                    tr("Каждый сервер проверяется по очереди, это займёт до минуты."),
                    color = BagColors.hint,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Сообщение держится до следующей проверки.
                note != null -> Text(
                    note,
                    color = BagColors.warn,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
        }
        // Keying by country code keeps each item's identity when groups reorder after a probe.
        items(groups, key = { it.code }) { group ->
            val expanded = group.code in openGroups.value
            // The country tile shows as selected, with the picked server's short label as
            // subtitle, only when it holds the selected server.
            val picked = group.servers.firstOrNull { it.name == selectedName }
            BagTile(
                label = tr(group.name),
                sub = picked?.let { shortLabel(group, it) } ?: "",
                leading = { FlagOf(group.code, 28.dp) },
                selected = picked != null,
                onClick = {
                    openGroups.value = if (expanded) openGroups.value - group.code else openGroups.value + group.code
                },
                trailing = {
                    if (probing.value) ProbingDots() else LatencyText(group.bestMs)
                },
            )
            if (expanded) {
                // Servers keep their order inside the group; the 28 dp spacer matches the flag
                // width so names line up under the country label.
                group.servers.forEach { p ->
                    ServerTile(
                        server = p,
                        selectedName = selectedName,
                        probing = probing.value,
                        advanced = advanced,
                        leading = { Spacer(Modifier.size(28.dp)) },
                        onClick = { pick(ServerSelection.Server(p.name)) },
                    )
                }
            }
        }
        if (groups.isEmpty()) {
            item {
                Spacer(Modifier.size(0.dp))
            }
        }
    }
}

/**
 * Метка сервера без имени страны в начале; если после этого ничего не
 * остаётся — полная метка.
 */
private fun shortLabel(group: CountryGroup, server: BagServer): String {
    // Example: label "Germany Frankfurt" and translated group name "Germany" give "Frankfurt"; a
    // label equal to the name leaves an empty string, so the full label is used. removePrefix
    // changes nothing unless the label starts with that exact translated name.
    val rest = server.label.removePrefix(tr(group.name)).trim()
    return rest.ifEmpty { server.label }
}

/** Значок страны: флаг, а для своих и неизвестных серверов — иконка. */
@Composable
private fun FlagOf(code: String, width: Dp) {
    // "own" and "?" are matched as literal group codes; every other code is passed to FlagBadge at
    // the given width.
    when (code) {
        // Свои серверы — ключ.
        "own" -> BagIcon(BagIcons.Key, 20.dp, BagColors.hint)
        // Страна неизвестна — значок сервера.
        "?" -> BagIcon(BagIcons.Server, 20.dp, BagColors.hint)
        else -> FlagBadge(code = code, width = width)
    }
}

/**
 * Строка сервера: имя, протокол (в расширенном виде) и пинг.
 */
@Composable
private fun ServerTile(
    server: BagServer,
    selectedName: String?,
    probing: Boolean,
    advanced: Boolean,
    leading: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    // Протокол показываем только в расширенном виде.
    val sub = when {
        // Advanced view prefixes own servers with a marker before the protocol label; otherwise
        // only own servers get a subtitle.
        advanced -> (if (server.own) tr("своё · ") else "") + protocolLabel(server)
        server.own -> tr("своё")
        else -> ""
    }
    // A tile is selected by exact name match; during a probe it is disabled and shows dots instead
    // of latency, and the masked mark appears only in advanced view.
    BagTile(
        label = server.label,
        sub = sub,
        leading = leading,
        selected = selectedName == server.name,
        onClick = onClick,
        trailing = {
            if (probing) ProbingDots() else LatencyText(server.latencyMs)
        },
        // Пометка маскировки — только в расширенном виде.
        masked = advanced && server.masked,
        enabled = !probing,
    )
}
