package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun protocolRow(
    t: Tunnel,
    saver: Saver,
    tunnelCtl: ApiTunnelController,
    scope: CoroutineScope,
    blue: Color,
    settings: MutableState<Tunnel?>,
    error: MutableState<String?>,
    policy: MutableState<String?>,
    sheet: MutableState<Sheet?>,
) {
    // Picking an option saves a copy of the t this row was composed with, changing only the
    // method; the sheet preselects the current method.
    BagRow(
        label = tr("Протокол подключения"),
        value = methodLabel(t.method),
        leadingContent = { BagPlate(icon = BagIcons.Shield, color = blue) },
        trailingContent = { BagChevron() },
        onClick = {
            sheet.value = Sheet(
                title = tr("Протокол подключения"),
                options = listOf(
                    "" to tr("Автоматически"),
                    "awg" to tr("AmneziaWG · быстрый"),
                    "hy2" to tr("Hysteria 2 · для плохих сетей"),
                    "reality" to tr("VLESS REALITY · как обычный HTTPS"),
                    "xhttp" to tr("XHTTP · когда другие не подключаются"),
                ),
                value = t.method,
            ) { v ->
                tun(saver, settings, tunnelCtl, scope, error, policy, t.copy(method = v))
            }
        },
    )
}

@Composable
private fun dnsRow(t: Tunnel, blue: Color, onClick: () -> Unit) {
    // Any nonzero dnsBlock counts as blockers enabled; only zero shows the note that queries stay
    // inside the tunnel.
    BagRow(
        label = tr("DNS в туннеле"),
        value = dnsLabel(t) + if (t.dnsBlock != 0) " · ${tr("блокировщики включены")}" else " · ${tr("запросы идут внутри туннеля, провайдер их не видит")}",
        leadingContent = { BagPlate(icon = BagIcons.Globe, color = blue) },
        trailingContent = { BagChevron() },
        onClick = onClick,
    )
}

@Composable
private fun multihopRow(t: Tunnel, blue: Color, onClick: () -> Unit) {
    // Only "always" and "auto" have their own labels; every other value, unexpected ones included,
    // shows as off.
    BagRow(
        label = tr("Многократный переход"),
        value = when (t.multihop) {
            "always" -> tr("Всегда · через сервер входа")
            "auto" -> tr("При необходимости")
            else -> tr("Выключен")
        },
        leadingContent = { BagPlate(icon = BagIcons.Split, color = blue) },
        trailingContent = { BagChevron() },
        onClick = onClick,
    )
}

@Composable
private fun pqPlate(blue: Color) {
    BagPlate(icon = BagIcons.Lock, color = blue)
}

@Composable
private fun pqSwitch(
    t: Tunnel,
    saver: Saver,
    tunnelCtl: ApiTunnelController,
    scope: CoroutineScope,
    settings: MutableState<Tunnel?>,
    error: MutableState<String?>,
    policy: MutableState<String?>,
) {
    // The switch saves the value it reports, while the row click in togglePq inverts t.pq, so both
    // paths update the same flag.
    BagSwitch(
        checked = t.pq,
        onCheckedChange = {
            tun(saver, settings, tunnelCtl, scope, error, policy, t.copy(pq = it))
        },
    )
}

// Clicking the row itself flips the PQ setting.
private fun togglePq(
    t: Tunnel,
    saver: Saver,
    tunnelCtl: ApiTunnelController,
    scope: CoroutineScope,
    settings: MutableState<Tunnel?>,
    error: MutableState<String?>,
    policy: MutableState<String?>,
) {
    // Inverts the pq value this row was composed with and saves it through the same path as the
    // switch.
    tun(saver, settings, tunnelCtl, scope, error, policy, t.copy(pq = !t.pq))
}
