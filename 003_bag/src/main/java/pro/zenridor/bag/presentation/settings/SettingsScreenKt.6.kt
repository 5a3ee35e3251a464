/*
 * Keeps a local copy of the saved settings, an error message and an optional picker sheet, and
 * defines helpers that show and change the tunnel section. Every tunnel change goes through tun:
 * it copies a Tunnel with one field changed and hands an update call to saver.save. On success the
 * service's reply replaces the local settings and clears the error. On failure the error takes the
 * exception message. The DNS and multihop rows only call the navigation callbacks.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.data.api.SettingsUpdate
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
fun SettingsScreen(
    saver: Saver,
    tunnel: ApiTunnelController,
    onDns: () -> Unit,
    onMultihop: () -> Unit,
) {
    // Seeded once from saver.settings; after that it changes only in tun's success callback.
    var settings by remember { mutableStateOf(saver.settings) }
    val scope = rememberCoroutineScope()
    // An empty string means no error to show.
    var error by remember { mutableStateOf("") }
    // Null means no sheet is open.
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    val blue = Color(0xFF2A7FA8)

    // Saves the tunnel section; the service's reply replaces the shown settings.
    fun tun(t: Tunnel) = saver.save({ tunnel.api.updateSettings(SettingsUpdate(tunnel = t)) }, { settings = it; error = "" }, { error = it.message.orEmpty() })
    // Opens the protocol picker; the chosen method is saved into the tunnel.
    fun openProtocolSheet(t: Tunnel) {
        // The empty key stands for automatic selection. t.method is passed as the current choice;
        // picking "hy2", for example, saves t.copy(method = "hy2").
        sheet = Sheet(tr("Протокол подключения"), listOf(
            "" to tr("Автоматически"),
            "awg" to tr("AmneziaWG · быстрый"),
            "hy2" to tr("Hysteria 2 · для плохих сетей"),
            "reality" to tr("VLESS REALITY · как обычный HTTPS"),
            "xhttp" to tr("XHTTP · когда другие не подключаются"),
        ), t.method) { v -> tun(t.copy(method = v)) }
    }
    @Composable
    fun protocolRow(t: Tunnel) {
        // The click lambda is remembered with t as a key, so a new Tunnel rebuilds it and never
        // opens a stale copy.
        BagRow(tr("Протокол подключения"), methodLabel(t.method), { BagPlate(BagIcons.Shield, blue) },
            { BagChevron() },
            onClick = remember(t, saver, tunnel, scope) { { openProtocolSheet(t) } })
    }
    @Composable
    fun globePlate() { BagPlate(BagIcons.Globe, blue) }
    @Composable
    fun dnsRow(t: Tunnel) {
        BagRow(tr("DNS в туннеле"),
            dnsLabel(t) + if (t.dnsBlock != 0)
                " · " + tr("блокировщики включены")
            else " · " + tr("запросы идут внутри туннеля, провайдер их не видит"),
            { globePlate() }, { BagChevron() }, onClick = onDns)
    }
    @Composable
    fun splitPlate() { BagPlate(BagIcons.Split, blue) }
    @Composable
    fun multihopRow(t: Tunnel) {
        BagRow(tr("Многократный переход"),
            when (t.multihop) {
                "always" -> tr("Всегда · через сервер входа")
                "auto" -> tr("При необходимости")
                else -> tr("Выключен")
            }, { splitPlate() }, { BagChevron() }, onClick = onMultihop)
    }
    @Composable
    fun lockPlate() { BagPlate(BagIcons.Lock, blue) }
    @Composable
    fun pqSwitch(t: Tunnel) {
        val onChange = remember(saver, tunnel, scope, t) { { v: Boolean -> tun(t.copy(pq = v)) } }
        BagSwitch(t.pq, onChange = onChange)
    }
    fun togglePq(t: Tunnel) {
        // The switch shows the new value only after the service reply replaces settings.
        tun(t.copy(pq = !t.pq))
    }
}
