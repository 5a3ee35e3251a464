/*
 * Shows the tunnel's active connections, refetching them from the tunnel API every two seconds and
 * listing each one as a row. ConnectionsScreen keeps the last fetched list and the last error
 * message as Compose state. The polling coroutine writes that state and the layout reads it, so
 * each fetch redraws the screen. The tunnel's status picks the header line. ConnRow formats one
 * connection with routeLabel and bytes.
 */
package pro.zenridor.bag.presentation.connections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pro.zenridor.bag.data.api.ActiveConn
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagSpacing
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Список активных соединений туннеля.
 */
@Composable
fun ConnectionsScreen(tunnel: ApiTunnelController) {
    // Null means no fetch has succeeded yet, which is different from an empty answer; the "no
    // connections now" branch relies on that difference.
    var list by remember { mutableStateOf<List<ActiveConn>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val status by tunnel.status.collectAsState()

    // Опрос раз в 2 секунды, только пока экран виден.
    LaunchedEffect(Unit) {
        while (true) {
            awaitOnScreen()
            try {
                list = tunnel.api.connections()
                error = null
            } catch (t: Throwable) {
                // A failed fetch leaves the previous list in place, so older rows stay visible
                // under the error text until a later fetch succeeds.
                error = humanError(t.message)
            }
            delay(2000)
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = BagSpacing.page)) {
        error?.let { Text(it, color = BagColors.danger, style = BagTypography.hint) }
        val items = list ?: emptyList()
        when {
            // A null status counts as disconnected. This branch wins even when rows are loaded,
            // and the LazyColumn below still draws those rows.
            status?.connected != true ->
                Text(
                    tr("Туннель выключен — подключений через него нет"),
                    Modifier.padding(16.dp),
                    style = BagTypography.hint,
                )
            list != null && items.isEmpty() ->
                Text(
                    tr("Сейчас соединений нет"),
                    Modifier.padding(16.dp),
                    style = BagTypography.hint,
                )
            items.isNotEmpty() ->
                Text(
                    trf("Соединений: {n}", "n" to items.size),
                    Modifier.padding(top = 8.dp, bottom = 4.dp),
                    style = BagTypography.hint,
                )
        }
        LazyColumn(contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp)) {
            // Rows are addressed by position only, so they have no stable keys between polls.
            items(items.size) { i -> ConnRow(items[i]) }
        }
    }
}

@Composable
private fun ConnRow(c: ActiveConn) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Домен, если известен, иначе адрес; при домене адрес идёт в строку ниже вместе с портом.
            Text(
                c.host.ifEmpty { c.addr },
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            val where = if (c.host.isNotEmpty()) "${c.addr}:${c.port}" else ":${c.port}"
            val meta = where + (if (c.network == "udp") " · UDP" else "") + " · ↑ ${bytes(c.up)} ↓ ${bytes(c.down)}"
            Text(meta, style = BagTypography.hint.copy(fontSize = 12.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Spacer(Modifier.width(10.dp))
        // The colour switches on the same route strings as routeLabel, so any unknown route gets
        // the brand colour and the tunnel label.
        Text(
            routeLabel(c.route),
            color = when (c.route) { "direct" -> BagColors.hint; "ai" -> BagColors.teal; else -> BagColors.brand },
            fontSize = 12.5.sp,
        )
    }
}

/**
 * Any route other than "direct" or "ai", the empty string included, is labelled as going through
 * the tunnel.
 */
private fun routeLabel(r: String) = when (r) {
    "direct" -> tr("Напрямую")
    "ai" -> tr("Нейросети")
    else -> tr("Через туннель")
}

/**
 * Integer division truncates the value: 1536 gives "1 КБ". 5,500,000 gives 55,000,000 / 1,048,576
 * = 52, then 52 / 10.0 = "5.2 МБ", so it keeps one truncated decimal.
 */
private fun bytes(n: Long): String = when {
    n < 1024 -> "$n Б"
    n < 1024 * 1024 -> "${n / 1024} КБ"
    else -> "${(n * 10 / (1024 * 1024)) / 10.0} МБ"
}
