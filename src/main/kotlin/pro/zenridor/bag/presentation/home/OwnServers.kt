/*
 * Shows the user's own servers as tappable cards and refreshes the list every five seconds. A
 * looping effect fetches the list through the tunnel controller's API and stores it in
 * OwnUi.servers, which the block then reads to draw the cards. Each server's state string picks
 * its label, colour and action button through the two helpers below.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.FlagBadge
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.tunnel.ApiTunnelController

const val OWN_PICK = "own:"

/** список «Мои серверы»; опрос доступности, пока экран виден */
@Composable
fun OwnServersBlock(
    tunnel: ApiTunnelController,
    vm: HomeViewModel,
    busy: Boolean,
    onOpen: (nodeId: Int) -> Unit,
) {
    // Keyed on Unit, so the loop starts once when the block enters composition and ends only when
    // that coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            awaitOnScreen()
            // A failed fetch is swallowed and OwnUi.servers keeps its last list, so a network
            // error never clears the cards.
            runCatching { tunnel.api.ownServers() }
                .onSuccess { OwnUi.servers = it }
            delay(5_000)
        }
    }
    val servers = OwnUi.servers
    // An empty list draws nothing, not even the header, but the polling loop above is already
    // running and keeps checking.
    if (servers.isEmpty()) return
    Text(
        tr("Мои серверы"),
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        style = BagTypography.hint.copy(fontSize = 13.sp),
    )
    servers.forEach { s ->
        BagCard(Modifier.fillMaxWidth(), onClick = { onOpen(s.nodeId) }) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a country code the flag is skipped, but the spacer below still leaves a
                // 12dp gap.
                if (s.country.isNotEmpty()) {
                    FlagBadge(s.country.uppercase(), 26.dp)
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = s.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = ownStateText(s.state),
                        style = BagTypography.hint.copy(color = ownStateColor(s.state)),
                    )
                }
                // Connected and unavailable servers get no button. A down server offers a switch
                // to auto. Any other state, including unknown ones, offers connect. Both buttons
                // are disabled while busy.
                when (s.state) {
                    "connected" -> {}
                    "unavailable" -> {}
                    "down" -> BagTextButton(tr("Перейти на авто"), { vm.goAuto() }, enabled = !busy)
                    else -> BagTextButton(tr("Подключиться"), { vm.connectOwn(s.nodeId) }, enabled = !busy)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    Spacer(Modifier.height(4.dp))
}

/**
 * Unknown states read as available, which matches the connect button shown for them.
 */
fun ownStateText(state: String): String = when (state) {
    "connected" -> tr("Подключён")
    "unavailable" -> tr("Готовится")
    "down" -> tr("Не отвечает")
    else -> tr("Доступен")
}

/**
 * Unavailable falls through to the hint colour, the same as available.
 */
fun ownStateColor(state: String): Color = when (state) {
    "connected" -> BagColors.brand
    "down" -> BagColors.warn
    else -> BagColors.hint
}
