/*
 * Builds a one-line game status summary from a GameStatus and the connection flag, then draws it
 * as a bolt icon with text, plus an optional warning hint underneath. Running game names come
 * first; ping details and the hint appear only while connected.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.data.api.GameStatus
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf

// Draws the game status line with its ping and jitter summary.
@Composable private fun GameLine(g: pro.zenridor.bag.data.api.GameStatus, connected: Boolean) {
    val parts = mutableListOf<String>()
    if (g.running.isNotEmpty()) parts += g.running.joinToString(", ")
    // Any lost ping or jitter of 15 ms or more marks the line shaky, which switches the icon and
    // text to the warning color.
    val shaky = g.lost > 0 || g.jitterMs >= 15
    if (connected) when {
        g.running.isEmpty() && g.samples == 0 -> parts += tr("ждёт игру")
        g.samples == 0 -> parts += tr("меряю пинг…")
        // Checked after the zero-sample cases, so with samples 4 and lost 4 the server is reported
        // silent instead of showing a ping.
        g.lost >= g.samples -> parts += tr("сервер не отвечает")
        else -> parts += trf("пинг {ms} мс, скачки {j} мс", "ms" to g.rttMs.toString(), "j" to g.jitterMs.toString()) +
            if (shaky) " · ${tr("неровно")}" else ""
    }
    val hint = if (connected && g.running.isNotEmpty())
        // A local-network cause wins over a heavy-load one when both flags are set.
        when { g.local -> tr("скачки в вашей сети (Wi-Fi, провайдер)"); g.heavy -> tr("идёт загрузка, пинг может прыгать"); else -> null }
    else null
    // Disconnected with no running game leaves parts empty, so nothing is drawn.
    if (parts.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        BagIcon(BagIcons.Bolt, 14.dp, if (shaky && connected) BagColors.warn else BagColors.purple)
        Spacer(Modifier.width(6.dp))
        Text(parts.joinToString(" · "), color = if (shaky && connected) BagColors.warn else BagColors.hint, fontSize = 12.5.sp)
    }
    hint?.let {
        Spacer(Modifier.height(4.dp))
        Text(it, modifier = Modifier.padding(start = 20.dp), color = BagColors.warn, fontSize = 11.5.sp)
    }
}
