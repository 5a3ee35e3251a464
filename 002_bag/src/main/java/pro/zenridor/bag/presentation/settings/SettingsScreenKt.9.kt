package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

// This file shows part of the settings screen's top-level members: the rows for
// the tunnel options (quantum-resistant mode, AmneziaWG port, IP mode, mux) and
// their click, picker and toggle handlers. Members used here but declared elsewhere:
//   private fun ipModeLabel(m: String): String
//   private fun setSheet(sheetState: MutableState<Sheet?>, sheet: Sheet)
//   private fun blueServerIcon(blue: Long)
//   private fun applyTunnel(saver: Saver, settingsState: MutableState<*>, tunnel: ApiTunnelController, scope: CoroutineScope, errorState: MutableState<*>, policyState: MutableState<*>, updated: Tunnel)
//   private fun quantumTrailing(t: Tunnel, saver: Saver, tunnel: ApiTunnelController, scope: CoroutineScope, settingsState: MutableState<*>, errorState: MutableState<*>, policyState: MutableState<*>)
//   private fun onQuantumRowClick(t: Tunnel, saver: Saver, settingsState: MutableState<*>, tunnel: ApiTunnelController, scope: CoroutineScope, errorState: MutableState<*>, policyState: MutableState<*>)

@Composable
private fun quantumTunnelRow(
    saver: Saver, tunnel: ApiTunnelController, scope: CoroutineScope,
    t: Tunnel, blue: Long,
    settingsState: MutableState<Preferences>, errorState: MutableState<String>,
    policyState: MutableState<Policy?>,
) {
    // Rebuilt when t changes so the click handler works on the tunnel currently shown.
    val row = remember(saver, tunnel, scope, t) {
        {
            onQuantumRowClick(t, saver, settingsState, tunnel, scope, errorState, policyState)
        }
    }
    BagRow(
        title = tr("Квантово-устойчивый туннель"),
        subtitle = null,
        leading = { blueServerIcon(blue) },
        trailing = { quantumTrailing(t, saver, tunnel, scope, settingsState, errorState, policyState) },
        onClick = row,
    )
}

@Composable
private fun awgServerIcon(blue: Long) = BagPlate(icon = BagIcons.Server, tint = blue, center = false)

@Composable
private fun awgPortRow(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController, scope: CoroutineScope, blue: Long,
    settingsState: MutableState<Preferences>, errorState: MutableState<String>,
    policyState: MutableState<Policy?>, sheetState: MutableState<Sheet?>,
) {
    // Keyed on t so the copy below starts from the current tunnel; a lambda kept from an older t
    // would overwrite newer fields when applied. The MutableState holders are not keys because
    // they are passed as objects, not values.
    val apply: (String) -> Unit = remember(t, saver, tunnel, scope) {
        { v ->
            applyTunnel(
                saver, settingsState, tunnel, scope, errorState, policyState,
                t.copy(awgPort = v.toInt()),
            )
        }
    }
    val row = remember(t, saver, tunnel, scope) {
        {
            setSheet(sheetState, Sheet(
                title = tr("Порт AmneziaWG"),
                options = listOf(
                    "0" to tr("Автоматически"),
                    "51820" to "51820",
                    "53" to "53 · ${tr("похож на DNS")}",
                    "123" to "123 · ${tr("похож на время (NTP)")}",
                    "4500" to "4500 · ${tr("похож на IPsec")}",
                    "55555" to "55555",
                ),
                current = t.awgPort.toString(),
                onSelect = apply,
            ))
            // Makes the lambda a () -> Unit for onClick whatever setSheet returns.
            Unit
        }
    }
    BagRow(
        title = tr("Порт AmneziaWG"),
        subtitle = if (t.awgPort == 0) tr("Автоматически") else "${t.awgPort}",
        leading = { awgServerIcon(blue) },
        trailing = { BagTrailingText(">") },
        onClick = row,
    )
}

@Composable
private fun hashIcon(blue: Long) = BagPlate(icon = BagIcons.Hash, tint = blue, center = false)

@Composable
private fun ipModeRow(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController, scope: CoroutineScope, blue: Long,
    settingsState: MutableState<Preferences>, errorState: MutableState<String>,
    policyState: MutableState<Policy?>, sheetState: MutableState<Sheet?>,
) {
    // Keyed on t for the same reason as the port picker: t.copy must start from the current
    // tunnel.
    val apply: (String) -> Unit = remember(t, saver, tunnel, scope) {
        { v ->
            applyTunnel(
                saver, settingsState, tunnel, scope, errorState, policyState,
                t.copy(ipMode = v),
            )
        }
    }
    val row = remember(t, saver, tunnel, scope) {
        {
            setSheet(sheetState, Sheet(
                title = tr("Тип IP"),
                options = listOf(
                    "auto" to tr("Автоматически"),
                    "both" to tr("IPv4 и IPv6"),
                    "ipv4" to tr("Только IPv4"),
                    "ipv6" to tr("Предпочитать IPv6"),
                ),
                current = t.ipMode,
                onSelect = apply,
            ))
            Unit
        }
    }
    BagRow(
        title = tr("Протокол IP"),
        subtitle = ipModeLabel(t.ipMode),
        leading = { hashIcon(blue) },
        trailing = { BagTrailingText(">") },
        onClick = row,
    )
}

@Composable
private fun mergeIcon(blue: Long) = BagPlate(icon = BagIcons.Merge, tint = blue, center = false)

@Composable
private fun muxRow(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController, scope: CoroutineScope,
    settingsState: MutableState<Preferences>, errorState: MutableState<String>,
    policyState: MutableState<Policy?>,
) {
    // Keyed on t so toggling copies the latest tunnel rather than the one from the first
    // composition.
    val onChange: (Boolean) -> Unit = remember(t, saver, tunnel, scope) {
        { v ->
            applyTunnel(
                saver, settingsState, tunnel, scope, errorState, policyState,
                t.copy(mux = v),
            )
        }
    }
    BagSwitch(checked = t.mux, onCheckedChange = onChange)
}

// Toggle handler used by the mux row's click.
private fun onMuxChange(
    t: Tunnel, saver: Saver, settingsState: MutableState<Preferences>,
    tunnel: ApiTunnelController, scope: CoroutineScope,
    errorState: MutableState<String>, policyState: MutableState<Policy?>,
    on: Boolean,
) {
    // The copy keeps every other field of t, so t must be the tunnel currently applied.
    applyTunnel(
        saver, settingsState, tunnel, scope, errorState, policyState,
        t.copy(mux = on),
    )
}
