package pro.zenridor.bag.presentation.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf

@Composable
private fun ServerPicker(
    ui: HomeUi,
    status: Status,
    locked: Boolean,
    onChoose: () -> Unit,
    lastLabel: String = "",
    lastCountry: String = "",
) {
    val state = ui.state
    // Показываем сервер, занятый туннелем или идущий в подключение, иначе выбранный.
    val current = (state as? TunnelState.Connected)?.server
        ?: (state as? TunnelState.Connecting)?.server
        ?: ui.selectedServer
    // Только реальное подключение — НЕ UI-задержка disconnect.
    val inFlight = !ui.disconnecting && !state.isUp() && (ui.busy || state.isBusy())
    // Последний сервер показываем, только когда нет ни текущего, ни подключения.
    val showLast = current == null && !status.connected && !inFlight &&
        !ui.disconnecting && lastLabel.isNotEmpty()
    // Заблокированная карточка слегка приглушается.
    val lockAlpha by animateFloatAsState(
        targetValue = if (locked) 0.78f else 1f,
        animationSpec = tween(200, easing = BagMotion.enter),
    )
    val isAuto = ui.selection is pro.zenridor.bag.domain.ServerSelection.Auto

    // This falls back to the last label only when showLast holds. With no current server it is
    // otherwise null.
    val autoCountry: String? = current?.let { shownName(it, ui) }
        ?: lastLabel.takeIf { showLast }

    BagCard(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Alpha is read inside the layer block, so the animation updates the layer without
                // recomposing the card.
                alpha = lockAlpha
            },
        onClick = if (locked) null else onChoose,
    ) {
        ServerPickerContent(
            isAuto = isAuto,
            showLast = showLast,
            lastCountry = lastCountry,
            current = current,
            status = status,
            inFlight = inFlight,
            lastLabel = lastLabel,
            ui = ui,
            autoCountry = autoCountry,
        )
    }
}

/**
 * This draws one status line for running games: their names, then ping quality while connected,
 * plus an optional cause hint below.
 */
@Composable
private fun GameLine(g: pro.zenridor.bag.data.api.GameStatus, connected: Boolean) {
    val parts = ArrayList<String>()
    if (g.running.isNotEmpty()) parts += g.running.joinToString(", ")
    // Потери или джиттер от 15 мс — связь нестабильна.
    val spiking = g.lost > 0 || g.jitterMs >= 15
    if (connected) {
        parts += when {
            g.running.isEmpty() && g.samples == 0 -> tr("запустите игру — замерю пинг")
            g.samples == 0 -> tr("меряю пинг…")
            // Every sample was lost, so rttMs holds no usable ping. Zero samples are handled
            // above, so 0 >= 0 never reaches this branch.
            g.lost >= g.samples -> tr("сервер не отвечает")
            else -> {
                val ping = trf("пинг {ms} мс", "ms" to g.rttMs.toString())
                val tail = when {
                    g.lost > 0 -> tr("теряются пакеты")
                    // Loss is checked before jitter, so packet loss is reported even when jitter
                    // is also at or above 15 ms.
                    spiking -> trf("рывки до {j} мс", "j" to g.jitterMs.toString())
                    else -> tr("стабильно")
                }
                "$ping · $tail"
            }
        }
    }
    val hint: String? = when {
        !connected || g.running.isEmpty() -> null
        g.local -> tr("Рывки из-за вашей сети: Wi-Fi или провайдер")
        g.heavy -> tr("Идёт загрузка — пинг может прыгать")
        else -> null
    }
    // The line is skipped when disconnected with no running game. A hint needs a connection and a
    // running game, and then parts is never empty, so this return never drops a hint.
    if (parts.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // spiking is computed even when disconnected, so both colours also check connected.
        BagIcon(BagIcons.Bolt, 14.dp, if (spiking && connected) BagColors.warn else BagColors.purple)
        Spacer(Modifier.width(6.dp))
        Text(
            parts.joinToString(" · "),
            color = if (spiking && connected) BagColors.warn else BagColors.hint,
            fontSize = 12.5.sp,
            textAlign = TextAlign.Center,
        )
    }
    if (hint != null) {
        Spacer(Modifier.height(4.dp))
        Text(hint, color = BagColors.warn, fontSize = 11.5.sp, modifier = Modifier.padding(start = 20.dp))
    }
}
