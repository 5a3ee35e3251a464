/*
 * Private composables that make up parts of the home screen. Each one works out labels and flags
 * from HomeUi and Status, then passes them to a content helper inside a BagCard or FlowRow. The
 * session timer keeps its own ticking clock state, and the server picker chooses which server to
 * show from the tunnel state.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.domain.elapsedText
import pro.zenridor.bag.domain.nowEpochMillis
import pro.zenridor.bag.domain.parseIsoMillis
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf

/** «в сети» — время активной сессии, тикает раз в секунду с момента подключения. */
@Composable
private fun SessionTimer(sinceIso: String, style: TextStyle) {
    // Keyed on sinceIso, so the string is parsed again only when the start time changes.
    val since = remember(sinceIso) { parseIsoMillis(sinceIso) }
    val now = remember { mutableLongStateOf(nowEpochMillis()) }
    // With key Unit the loop starts once and runs until the timer leaves composition, which
    // cancels it. Each write to now recomposes the text.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now.value = nowEpochMillis()
        }
    }
    // If parsing fails, nothing is drawn, but the loop keeps ticking.
    if (since != null) {
        // Example: a session started at 10:00:00 and shown at 10:01:05 passes 65000 ms to
        // elapsedText. The tnum feature makes every digit the same width, so the text does not
        // jitter.
        Text(
            trf("в сети {time}", "time" to elapsedText(now.value - since)),
            style = style.copy(fontFeatureSettings = "tnum"),
        )
    }
}

@Composable
private fun TrafficRow(up: Double, down: Double, upTotal: Long, downTotal: Long) {
    BagCard(padding = 12.dp) { trafficRowContent(up = up, upTotal = upTotal, down = down, downTotal = downTotal) }
}

@Composable
private fun InfoChips(
    ui: HomeUi,
    status: Status,
    gameOn: Boolean = false,
    onGame: (() -> Unit)? = null,
) {
    // Any network value other than the three listed gives an empty label.
    val net =
        when (status.network) {
            "wifi" -> "Wi-Fi"

            "ethernet" -> tr("Кабель")

            "mobile" -> tr("Мобильная сеть")

            else -> ""
        }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        infoChipsContent(net = net, status = status, ui = ui, onGame = onGame, gameOn = gameOn, flowRowScope = this)
    }
}

@Composable
private fun ServerPicker(
    ui: HomeUi,
    status: Status,
    locked: Boolean,
    onChoose: () -> Unit,
    lastLabel: String = "",
    lastCountry: String = "",
) {
    val st = ui.state
    // A Connected server comes first, then a Connecting one, then the user's selection.
    val current =
        (st as? TunnelState.Connected)?.server
            ?: (st as? TunnelState.Connecting)?.server
            ?: ui.selectedServer
    // Example: busy is true, the tunnel is not up and no disconnect is running, so the request is
    // in flight.
    val inFlight = !ui.disconnecting && !st.isUp() && (ui.busy || st.isBusy())
    // The last-used server is offered only when nothing is current and the tunnel is idle.
    val showLast = current == null && !status.connected && !inFlight && !ui.disconnecting && lastLabel.isNotEmpty()
    // When locked, the card is dimmed and has no click handler.
    BagCard(modifier = Modifier.fillMaxWidth().alpha(if (locked) 0.55f else 1f), onClick = if (locked) null else onChoose) {
        serverPickerContent(showLast = showLast, lastCountry = lastCountry, current = current, lastLabel = lastLabel, ui = ui, inFlight = inFlight, status = status)
    }
}
