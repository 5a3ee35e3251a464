/*
 * Shows the daemon's connection journal as a list grouped by site that can be searched and copied
 * as text. LogsScreen polls tunnel.api.history(), keeps the last successful result and an error
 * line, filters by the query, groups visits by siteOf into SiteGroup, and hands each group to
 * SiteItemContent. It also passes along the shared open-set and copied state. SiteRow draws a
 * group header and VisitRow draws one connection. routeLabel, routeColor and bytes format the
 * route and traffic figures for the rows and for historyText.
 */
package pro.zenridor.bag.presentation.logs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pro.zenridor.bag.data.api.Visit
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagSpacing
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.tunnel.ApiTunnelController
import java.util.Locale

/**
 * A host whose last two labels form one of these pairs keeps three labels as its site instead of
 * two.
 */
private val secondLevels = setOf(
    "co.uk", "org.uk", "com.ru", "net.ru", "org.ru", "msk.ru", "spb.ru",
    "com.tr", "co.jp", "com.au", "com.br", "com.ua", "co.kr", "com.cn"
)

/** eTLD+1-ish grouping: api.github.com -> github.com; ya.ru -> ya.ru; mail.co.uk -> mail.co.uk */
fun siteOf(v: Visit): String {
    // The trailing dot and letter case are dropped first, so "GitHub.com." and "github.com" land
    // in the same group.
    val h = v.host.trimEnd('.').lowercase()
    // An empty host yields "", which LogsScreen turns into the "no name" group label.
    if (h.isEmpty()) return ""
    val p = h.split(".")
    if (p.size <= 2) return h
    val two = p.takeLast(2).joinToString(".")
    // Example: "a.b.mail.co.uk" splits into 5 labels, its last two "co.uk" are in the set, so the
    // site is "mail.co.uk".
    return if (two in secondLevels && p.size >= 3) p.takeLast(3).joinToString(".") else two
}

/** Копируемый лог: по строке на соединение, поля через табуляцию. */
fun historyText(visits: List<Visit>): String = visits.joinToString("\n") { v ->
    listOf(
        v.last.take(19).replace('T', ' '),
        v.host.ifEmpty { "—" },
        "${v.addr}:${v.port}",
        routeLabel(v.route),
        v.count.toString(),
        bytes(v.up + v.down),
    ).joinToString("\t")
}

/** Single current-state history (daemon journal). Grouped by site (collapsed by default). */
@Composable
fun LogsScreen(tunnel: ApiTunnelController, onLines: (List<String>) -> Unit = {}) {
    // Null means no successful response yet, which keeps the empty-list hint hidden before the
    // first poll.
    var visits by remember { mutableStateOf<List<Visit>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // Held as MutableState rather than delegated so SiteItemContent receives the state object
    // itself, not a snapshot of the set.
    val open = remember { mutableStateOf(setOf<String>()) }

    val clip = LocalClipboardManager.current
    val copiedState = remember { mutableStateOf<String?>(null) }
    var copied by copiedState
    // Keyed on copied, so each new value restarts the 1.5 s timer; resetting it to null relaunches
    // the effect, which then does nothing.
    LaunchedEffect(copied) { copied?.let { delay(1500); copied = null } }

    // Poll the daemon journal every 3 s while the app is on screen.
    LaunchedEffect(Unit) {
        while (true) {
            awaitOnScreen()
            // On failure the previous visits stay shown and only the error line changes; the next
            // success clears it.
            runCatching { tunnel.api.history() }
                .onSuccess { new ->
                    visits = new
                    // onLines receives the same text as historyText, split into one string per
                    // visit.
                    onLines(historyText(new).lines())
                    error = null
                }.onFailure { error = humanError(it.message) }
            delay(3000)
        }
    }

    // The trimmed, lowercased query is matched as a substring of host or addr; an empty query
    // keeps every visit.
    val q = query.trim().lowercase()
    val shown = (visits ?: emptyList()).filter {
        q.isEmpty() || it.host.contains(q) || it.addr.contains(q)
    }
    // Each groupBy bucket holds at least one visit, so maxOf always has a value; groups are
    // ordered by their newest last value, compared as strings.
    val groups = shown
        .groupBy { siteOf(it).ifEmpty { tr("Без имени") } }
        .map { SiteGroup(it.key, it.value) }
        .sortedByDescending { it.visits.maxOf(Visit::last) }

    Box(Modifier.fillMaxSize()) { Column(Modifier.fillMaxSize().padding(horizontal = BagSpacing.page)) {
        error?.let { e ->
            Text(e, color = BagColors.danger, style = BagTypography.hint)
        }
        BagField(
            value = query, onValueChange = { query = it },
            label = tr("Найти сайт или адрес"),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        Spacer(Modifier.height(10.dp))
        // The visits != null check stops the "empty" text from flashing before the first response.
        if (visits != null && groups.isEmpty()) {
            Text(
                if (q.isEmpty()) tr("Пока пусто: здесь появятся сайты, которые открываются через туннель") else tr("Ничего не нашлось"),
                style = BagTypography.hint,
                modifier = Modifier.padding(8.dp),
            )
        }
        // Скролл — только по сайтам; соединения разворачиваются по тапу на сайт и скролятся
        // вместе со списком (вложенного скролла нет).
        LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
            // Items are keyed through SiteGroup::site, and open and copiedState go to
            // SiteItemContent together with the groups.
            items(groups.size, ItemKeyAt(SiteGroup::site, groups), ItemContentTypeAt(NullContentType, groups)) {
                SiteItemContent(groups, q, clip, open, copiedState)(this, it)
            }
        }
    }
        // Drawn after the Column inside the Box, so the toast overlays the bottom of the list
        // until the timer clears copied.
        copied?.let {
            Text(
                tr("Скопировано: ") + it,
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(BagColors.text.copy(alpha = 0.14f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = BagColors.text, fontSize = 13.sp, maxLines = 2,
            )
        }
    }
}

@Composable
internal fun SiteRow(g: SiteGroup, expanded: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(10.dp)).background(BagColors.text.copy(alpha = 0.05f)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron points down while the group is expanded and right while it is collapsed.
        BagIcon(if (expanded) BagIcons.ChevronDown else BagIcons.ChevronRight, 14.dp, BagColors.hint)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(g.site, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(
                buildAnnotatedString {
                    append(plural(g.count, "соединение", "соединения", "соединений") + " · ${bytes(g.bytes)} · ")
                    // singleOrNull gives null when the group mixes routes, so routeColor falls
                    // back to the plain text color that goes with the "Разные" label.
                    withStyle(SpanStyle(color = routeColor(g.routes.singleOrNull()))) {
                        append(if (g.routes.size == 1) routeLabel(g.routes[0]) else tr("Разные"))
                    }
                    // The address count appears only when the group holds more than one visit.
                    if (g.visits.size > 1) append(" · " + plural(g.visits.size, "адрес", "адреса", "адресов"))
                },
                style = BagTypography.hint.copy(fontSize = 12.sp),
            )
        }
    }
}

@Composable
internal fun VisitRow(v: Visit, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(start = 30.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
    ) {
        Text(v.host.ifEmpty { v.addr }, fontSize = 13.sp)
        Text(
            buildAnnotatedString {
                // Without a host the title already shows addr, so only ":port" follows; UDP visits
                // get an extra marker.
                append((if (v.host.isNotEmpty()) "${v.addr}:${v.port}" else ":${v.port}") + (if (v.network == "udp") " · UDP" else "") + " · ")
                withStyle(SpanStyle(color = routeColor(v.route))) { append(routeLabel(v.route)) }
                // The time is the part of last after 'T', cut to 8 characters.
                append(" · ${v.count} · ${bytes(v.up + v.down)} · ${v.last.substringAfter('T').take(8)}")
            },
            style = BagTypography.hint.copy(fontSize = 11.5.sp),
        )
    }
}

/**
 * null and any unrecognized route both read as the tunnel.
 */
internal fun routeLabel(r: String?): String = when (r) {
    "direct" -> tr("Напрямую")
    "ai" -> tr("Нейросети")
    else -> tr("Туннель")
}

private fun routeColor(r: String?): Color = when (r) {
    "direct" -> BagColors.hint
    "ai" -> BagColors.teal
    // null gets the neutral text color, while unknown route strings get the brand color, even
    // though routeLabel names both the tunnel.
    null -> BagColors.text
    else -> BagColors.brand
}

/**
 * Values are truncated, not rounded. 1023 gives "1023 Б", 1536 gives "1 КБ", and 1_572_864 becomes
 * 15 tenths, giving "1.5 МБ".
 */
private fun bytes(n: Long): String = when {
    n < 1_024 -> "$n Б"
    n < 1_048_576 -> "${n / 1_024} КБ"
    n < 1_073_741_824 -> "${n * 10 / 1_048_576 / 10.0} МБ"
    else -> "${n * 10 / 1_073_741_824 / 10.0} ГБ"
}
