/*
 * Draws the status line under the tunnel controls by branching on the tunnel state held in
 * `HomeUi`, with the `Status` object supplying extra fields such as `reason`, `detail`, `conflict`
 * and the post-quantum flags. The view model is used only to turn an error into display text
 * through `errorText`. `shaky` only switches the error colour, and `traffic` only hides the speed
 * row. Nothing is drawn while a disconnect is in progress or when idle and not busy.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.FlagBadge
import pro.zenridor.bag.domain.BagConnectionError
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf

// Строка состояния: своя раскладка для каждого состояния туннеля.
@Composable
private fun StatusLine(ui: HomeUi, status: Status, vm: HomeViewModel, shaky: Boolean, traffic: Boolean = true) {
    // Every branch derives from this 13.5sp hint style, and `warn` differs only in colour, so
    // changing the size here changes all status text.
    val hint = BagTypography.hint.copy(fontSize = 13.5.sp)
    val warn = hint.copy(color = BagColors.warn)
    // This check runs before the state is read, so a disconnect hides the line even if the state
    // is still Connected or Error.
    if (ui.disconnecting) return  // во время отключения строка не рисуется
    when (val st = ui.state) {
        is TunnelState.Connecting -> {
            when {
                // The server row is used only when a server is known and the stage is connecting
                // or verifying; stages such as preparing or racing fall through to plain centred
                // text.
                st.server != null && (st.stage == "connecting" || st.stage == "verifying") -> {
                    // Этап поднятия туннеля или его проверки: флаг и имя сервера.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // An empty country code drops both the flag and its spacer, so the label
                        // starts flush left.
                        if (st.server.countryCode.isNotEmpty()) {
                            FlagBadge(code = st.server.countryCode, size = 16.dp)
                            Spacer(Modifier.width(6.dp))
                        }
                        // Only the verifying stage appends the check suffix to the label through
                        // the `{server}` placeholder; connecting shows the bare label.
                        val line = if (st.stage == "verifying") trf("{server} · проверяю связь", "server" to st.server.label) else st.server.label
                        Text(line, style = hint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                else -> {
                    // An unknown stage string maps to an empty text, so the line takes its place
                    // but shows nothing.
                    val text = when (st.stage) {
                        "preparing" -> tr("Готовлюсь к подключению…")
                        "verifying" -> tr("Проверяю связь…")
                        "racing" -> tr("Ищу сервер…")
                        "connecting" -> tr("Поднимаю туннель…")
                        else -> ""
                    }
                    Text(text, style = hint, textAlign = TextAlign.Center)
                }
            }
        }
        is TunnelState.Connected -> {
            // When degraded, the server, timer, quantum notice and traffic row are all replaced by
            // a single warning.
            if (st.degraded) {
                // Связь ухудшилась: предупреждение вместо сервера и таймера.
                Text(tr("Связь ухудшилась, ищу замену"), style = warn, textAlign = TextAlign.Center)
            } else {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        if (st.server.countryCode.isNotEmpty()) {
                            FlagBadge(code = st.server.countryCode, size = 18.dp)
                            Spacer(Modifier.width(6.dp))
                        }
                        // Имя сервера шрифтом 13.5, без стиля подсказки.
                        Text(st.server.label, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.width(8.dp))
                        Text("·", style = hint)
                        Spacer(Modifier.width(8.dp))
                        // Таймер сессии с момента подключения.
                        val sinceIso = st.sinceIso
                        // The timer is given the ISO start string and the hint style and works out
                        // the elapsed time itself.
                        SessionTimer(sinceIso, hint)
                    }
                    // Индикатор постквантового обмена ключами (ML-KEM-768); при pqMode без него
                    // сообщаем, что работает обычное шифрование.
                    if (status.postQuantum) {
                        // `postQuantum` is checked first, so when it is true the fallback notice
                        // is not shown even if `pqMode` is also set.
                        Spacer(Modifier.height(4.dp))
                        Text(tr("Квантово-устойчиво (ML-KEM-768)"), style = hint.copy(fontSize = 12.sp, color = BagColors.teal), textAlign = TextAlign.Center)
                    } else if (status.pqMode) {
                        Spacer(Modifier.height(4.dp))
                        Text(tr("Квантовый путь не построился, работает обычное шифрование"), style = hint.copy(fontSize = 12.sp), textAlign = TextAlign.Center)
                    }
                    // traffic=false убирает строку скорости и объёма трафика.
                    if (traffic) {
                        Spacer(Modifier.height(8.dp))
                        // The rates come from `ui` while the totals come from the Connected state
                        // itself.
                        TrafficRow(ui.upRate, ui.downRate, st.up, st.down)
                    }
                }
            }
        }
        is TunnelState.Waiting -> {
            // Ожидание сети: статус и, если есть, причина, кроме случая "no_network".
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (st.protected) tr("Жду сеть, защита включена") else tr("Жду сеть, подключусь сам"),
                    style = warn, textAlign = TextAlign.Center,
                )
                // `why` stays empty when the reason is "no_network"; otherwise it is the view
                // model's text for the state taken as an Error, and becomes empty if that cast or
                // the text is null.
                val why = if (status.reason == "no_network") "" else (ui.state as? TunnelState.Error)?.let { vm.errorText(it.error).orEmpty() } ?: ""
                if (why.isNotEmpty()) {
                    Text(why, style = hint, textAlign = TextAlign.Center)
                }
            }
        }
        is TunnelState.Reconnecting -> {
            // Переподключение: смена сервера, перезапуск службы или смена сети.
            val text = when {
                // The switching state is checked before the detail, so a server switch is reported
                // even when the detail says service_down.
                status.state == "switching" -> tr("Переключаю сервер…")
                status.detail == "service_down" -> tr("Служба туннеля не отвечает, перезапускаю")
                else -> tr("Сеть изменилась, перестраиваю маршрут")
            }
            Text(text, style = warn, textAlign = TextAlign.Center)
        }
        is TunnelState.Error -> {
            // Причина сбоя; при другом VPN с известным конфликтом строка не показывается,
            // а подробность не дописывается для другого VPN и недоступного PQ.
            val err = vm.errorText(st.error)
            // The text is shown only if `errorText` gives something non-empty. An OtherVpnDetected
            // error is also hidden when `conflict` is non-empty, so an empty conflict still shows
            // it.
            if (!err.isNullOrEmpty() && (st.error !is BagConnectionError.OtherVpnDetected || status.conflict.isEmpty())) {
                // The detail is appended after a colon, so err "X" with detail "timeout" becomes
                // "X: timeout". It is left off when empty, and always for OtherVpnDetected and
                // PQUnavailable.
                val text = if (status.detail.isEmpty() || st.error is BagConnectionError.OtherVpnDetected || st.error == BagConnectionError.PQUnavailable) err else "$err: ${status.detail}"
                // `shaky` only picks the warning colour; the text is the same either way.
                Text(text, style = if (shaky) warn else hint, textAlign = TextAlign.Center)
            }
        }
        else -> {
            // В покое строка видна только, пока идёт подключение к выбранному или лучшему серверу.
            if (ui.busy) {
                val sel = ui.selectedServer
                // A null selection means the best server is still being picked, so a search
                // message is shown instead of a server row.
                if (sel == null) {
                    Text(tr("Ищу самый быстрый сервер"), style = hint)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(tr("Поднимаю "), style = hint)
                        if (sel.countryCode.isNotEmpty()) {
                            FlagBadge(code = sel.countryCode, size = 16.dp)
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(sel.label, style = hint)
                    }
                }
            }
        }
    }
}
