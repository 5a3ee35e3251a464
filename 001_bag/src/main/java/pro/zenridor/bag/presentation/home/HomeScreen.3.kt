package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.FlagBadge
import pro.zenridor.bag.design.components.bagGlass
import pro.zenridor.bag.domain.BagConnectionError
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.l10n.tr

// This part of the home screen file holds the status line shown under the connect control.
// It picks the text and style for each tunnel state and draws the traffic and session details.
// Members used here, declared in other parts of the file:
// private fun shownName(s: BagServer, ui: HomeUi): String
// @Composable private fun SessionTimer(sinceIso: String, style: TextStyle, bare: Boolean, oneLine: Boolean)
// @Composable private fun TrafficRow(up: Double, down: Double, upTotal: Long, downTotal: Long)
@Composable
private fun StatusLine(ui: HomeUi, status: Status, vm: HomeViewModel, shaky: Boolean, traffic: Boolean = true) {
    // Only the color differs between warn and hint, so both keep the 13.5sp hint size.
    val hint = BagTypography.hint.copy(fontSize = 13.5.sp)
    val warn = hint.copy(color = BagColors.warn)
    // A disconnect is in flight: say nothing.
    if (ui.disconnecting) return
    // Each branch reads fields from the smart-cast st rather than from ui.state.
    when (val st = ui.state) {
        is TunnelState.Waiting -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // st.protected picks the wording for a lost network while protection stays on, versus
            // a plain wait.
            Text(
                if (st.protected) tr("Нет сети. Подключусь сам, когда она появится")
                else tr("Жду сеть, подключусь сам"),
                textAlign = TextAlign.Center, style = warn,
            )
            val why = if (status.reason == "no_network") ""
                else (ui.state as? TunnelState.Error)?.let { vm.errorText(it.error) } ?: ""
            if (why.isNotEmpty()) Text(why, textAlign = TextAlign.Center, style = hint)
        }
        is TunnelState.Connecting -> Text(
            tr("Нажмите ещё раз, чтобы отменить"),
            textAlign = TextAlign.Center, style = hint,
        )
        is TunnelState.Reconnecting -> {
            // "switching" = moving to another server.
            val switching = status.state == "switching"
            // Switching is tested first, so a switch reads as a switch even when the detail is
            // service_down.
            val msg = when {
                switching -> tr("Переключаю сервер…")
                // service_down = the tunnel service is being restarted; checked before
                // the generic network-change fallback.
                status.detail == "service_down" -> tr("Перезапускаю туннель…")
                else -> tr("Сеть сменилась, переподключаюсь…")
            }
            // A service restart is shown in amber; a network switch is neutral.
            val sStyle = if (status.detail == "service_down") warn else hint
            Text(msg, textAlign = TextAlign.Center, style = sStyle)
        }
        is TunnelState.Connected -> {
            // Busy is checked before degraded, so no degraded note, pill or traffic is drawn while
            // a server is being picked.
            if (ui.busy) {
                // The tunnel still runs through the previous server while another is picked.
                Text(tr("Интернет пока работает через прежний сервер"),
                    textAlign = TextAlign.Center, style = hint)
            } else if (st.degraded) {
                // Tunnel up but unstable: say that a better server is being picked,
                // with other wording while a switch is in progress.
                val searching = status.state == "switching" && ui.busy
                Text(
                    text = if (searching) tr("Переключаю сервер…")
                        else tr("Связь нестабильна, подбираю сервер получше…"),
                    textAlign = TextAlign.Center, style = hint,
                )
            } else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The server pill with the session timer is shown only when traffic is on.
                if (traffic) {
                    // A 999dp corner radius rounds the pill fully at any height it takes.
                    Row(
                        modifier = Modifier
                            .bagGlass(RoundedCornerShape(999.dp))
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With an empty country code both the flag and its spacer are skipped, so
                        // the name starts at the pill edge.
                        if (st.server.countryCode.isNotEmpty()) {
                            FlagBadge(st.server.countryCode, 20.dp)
                            Spacer(Modifier.width(10.dp))
                        }
                        val name = shownName(st.server, ui)
                        // A weight without fill lets a long name shrink and ellipsize on one line,
                        // keeping the dot and timer visible; a short name keeps its own width.
                        Text(
                            name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(10.dp))
                        Box(Modifier.size(6.dp).clip(CircleShape).background(BagColors.brand))
                        Spacer(Modifier.width(10.dp))
                        SessionTimer(
                            st.sinceIso,
                            style = TextStyle(
                                color = BagColors.text, fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                            bare = true,
                        )
                    }
                }
                // postQuantum wins over pqMode; the plain-encryption note shows only when pqMode
                // is set and the session is not post-quantum.
                if (status.postQuantum) {
                    // This gap is needed only when the pill is drawn above it.
                    if (traffic) Spacer(Modifier.height(4.dp))
                    Text(
                        tr("Квантовая защита включена"),
                        textAlign = TextAlign.Center,
                        style = hint.copy(color = BagColors.teal, fontSize = 12.sp),
                    )
                } else if (status.pqMode) {
                    if (traffic) Spacer(Modifier.height(4.dp))
                    Text(
                        tr("На этом сервере нет квантовой защиты. Связь зашифрована обычным способом"),
                        textAlign = TextAlign.Center, style = hint.copy(fontSize = 12.sp),
                    )
                }
                // Rates come from ui and totals from st, so the row mixes live speed with session
                // byte counts.
                if (traffic) {
                    Spacer(Modifier.height(8.dp))
                    TrafficRow(ui.upRate, ui.downRate, st.up, st.down)
                }
            }
        }
        is TunnelState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val raw = st.error
            val text = vm.errorText(raw)
            // Hide the whole error block when another VPN holds the tunnel.
            val rivalActive = raw is BagConnectionError.OtherVpnDetected && status.conflict.isNotEmpty()
            // An empty error text hides the whole block, including the resume note and the search
            // button.
            if (text.isNotEmpty() && !rivalActive) {
                // Shaky failures are shown in amber; the rest is informational.
                Text(text, textAlign = TextAlign.Center,
                    style = if (shaky) warn else hint)
                // Resuming and the search button never show together; resuming wins.
                if (status.resuming) {
                    // The connection will come back by itself.
                    Spacer(Modifier.height(4.dp))
                    Text(
                        tr("Переподключусь сам, нажимать ничего не нужно"),
                        textAlign = TextAlign.Center, style = hint,
                    )
                } else if (vm.canFindWorking(raw) && !ui.busy) {
                    Spacer(Modifier.height(4.dp))
                    // Keyed on vm, so the same click lambda is kept across recompositions.
                    BagTextButton(tr("Найти рабочий сервер"), onClick = remember(vm) { { vm.findWorking() } }) {
                    }
                }
            }
        }
        else -> Text(
            if (!ui.busy) tr("Нажмите на кнопку, чтобы включить")
            else tr("Нажмите ещё раз, чтобы отменить"),
            textAlign = TextAlign.Center, style = hint,
        )
    }
}
