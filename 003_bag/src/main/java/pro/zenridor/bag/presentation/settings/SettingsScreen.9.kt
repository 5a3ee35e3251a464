/*
 * Builds the tunnel rows of the settings screen: a post-quantum switch, an AmneziaWG port picker,
 * an IP mode picker, and the MUX plate, switch and toggle helpers. Each row is a BagRow with a
 * tinted BagPlate icon and either a switch or a chevron. A change makes a modified copy of the
 * Tunnel f and hands it to settingsScreenTun along with saver, settingsState, tunnelController,
 * scope and errorState. The pickers do not apply anything directly: they set sheetState to a Sheet
 * of value/label pairs, and the sheet's callback applies the chosen value. Click lambdas are
 * remembered with f among their keys, so a new Tunnel value produces lambdas that copy from it.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
private fun quantumTunnelRow(
    blue: Long,
    saver: Saver,
    f: Tunnel,
    settingsState: MutableState<Settings>,
    tunnelController: ApiTunnelController,
    scope: CoroutineScope,
    errorState: MutableState<String>,
) {
    val title = tr("Квантово-устойчивый туннель")
    // Tapping the row goes through togQuantumTunnel. The switch instead sends a copy of f with
    // postQuantum set to the value it reports.
    val onClick = remember(saver, f, tunnelController, scope) {
        {
            togQuantumTunnel(saver, f, tunnelController, scope, settingsState, errorState)
        }
    }
    // Uses the shield plate and passes a null subtitle, so only the title and the switch are
    // shown.
    BagRow(
        plate = {
            BagPlate(BagIcons.Shield, blue)
        },
        title = title,
        subtitle = null,
        trailing = {
            BagSwitch(
                on = f.postQuantum,
                onChange = { bl ->
                    settingsScreenTun(saver, settingsState, tunnelController, scope, errorState, f.copy(postQuantum = bl))
                }
            )
        },
        onClick = onClick
    )
}

@Composable
private fun awgPortRow(
    blue: Long,
    f: Tunnel,
    saver: Saver,
    tunnelController: ApiTunnelController,
    scope: CoroutineScope,
    settingsState: MutableState<Settings>,
    errorState: MutableState<String>,
    sheetState: MutableState<Sheet?>,
) {
    // A port of 0 is shown as the automatic label. Any other value is shown as its number, for
    // example 4500 is shown as "4500".
    val subtitle =
        if (f.awgPort == 0) {
            tr("Автоматически")
        } else {
            f.awgPort.toString()
        }
    val title = tr("Порт AmneziaWG")
    val onClick = remember(f, saver, tunnelController, scope) {
        {
            // Option keys are port numbers written as strings, and the current selection is
            // f.awgPort.toString(), so a port of 0 highlights "0". The callback turns the chosen
            // key back into a number with toInt, for example "123" becomes awgPort 123.
            sheetState.value = Sheet(
                tr("Порт AmneziaWG"),
                listOf(
                    "0" to tr("Автоматически"),
                    "51820" to "51820",
                    "53" to "53 · " + tr("похож на DNS"),
                    "123" to "123 · " + tr("похож на время (NTP)"),
                    "4500" to "4500 · " + tr("похож на IPsec"),
                    "55555" to "55555",
                ),
                f.awgPort.toString(),
            ) { port ->
                settingsScreenTun(saver, settingsState, tunnelController, scope, errorState, f.copy(awgPort = port.toInt()))
            }
        }
    }
    BagRow(
        plate = {
            BagPlate(BagIcons.Server, blue)
        },
        title = title,
        subtitle = subtitle,
        trailing = {
            BagChevron()
        },
        onClick = onClick
    )
}

@Composable
private fun ipModeRow(
    blue: Long,
    f: Tunnel,
    saver: Saver,
    settingsState: MutableState<Settings>,
    tunnelController: ApiTunnelController,
    scope: CoroutineScope,
    errorState: MutableState<String>,
    sheetState: MutableState<Sheet?>,
) {
    // ipModeLabel turns the stored ipMode string into the text shown under the title.
    val subtitle = ipModeLabel(f.ipMode)
    val title = tr("Тип IP")
    val onClick = remember(f, saver, tunnelController, scope) {
        {
            // The key strings "auto", "both", "ipv4" and "ipv6" are saved into ipMode exactly as
            // written. f.ipMode is passed as the selected key.
            sheetState.value = Sheet(
                tr("Тип IP"),
                listOf(
                    "auto" to tr("Автоматически"),
                    "both" to tr("IPv4 и IPv6"),
                    "ipv4" to tr("Только IPv4"),
                    "ipv6" to tr("Предпочитать IPv6"),
                ),
                f.ipMode,
            ) { mode ->
                settingsScreenTun(saver, settingsState, tunnelController, scope, errorState, f.copy(ipMode = mode))
            }
        }
    }
    BagRow(
        plate = {
            BagPlate(BagIcons.Hash, blue)
        },
        title = title,
        subtitle = subtitle,
        trailing = {
            BagChevron()
        },
        onClick = onClick
    )
}

// MUX.
@Composable
private fun mergeIconPlate(blue: Long) {
    // Draws the merge icon with the same tint value that the other rows receive as blue.
    BagPlate(BagIcons.Merge, blue)
}

@Composable
private fun muxSwitch(
    saver: Saver,
    f: Tunnel,
    settingsState: MutableState<Settings>,
    tunnelController: ApiTunnelController,
    scope: CoroutineScope,
    errorState: MutableState<String>,
) {
    // f is one of the remember keys, so the lambda is rebuilt whenever the tunnel changes. Without
    // it, a toggle would copy an old Tunnel and undo edits made since.
    val onChange = remember(saver, f, tunnelController, scope) {
        { bl: Boolean ->
            settingsScreenTun(saver, settingsState, tunnelController, scope, errorState, f.copy(mux = bl))
        }
    }
    BagSwitch(
        on = f.mux,
        onChange = onChange,
    )
}

private fun muxToggled(
    saver: Saver,
    settingsState: MutableState<Settings>,
    tunnelController: ApiTunnelController,
    scope: CoroutineScope,
    f: Tunnel,
    enabled: Boolean,
    errorState: MutableState<String>,
) {
    // Does the same thing as muxSwitch's onChange, but takes the new mux value as the enabled
    // parameter.
    settingsScreenTun(saver, settingsState, tunnelController, scope, errorState, f.copy(mux = enabled))
}
