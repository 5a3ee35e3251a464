/*
 * Builds the tunnel-option rows of the settings screen: a multiplexing toggle and three rows that
 * each open a choice sheet for a fragmentation setting. Each row shows the current value of one
 * Tunnel field. Picking an option in a sheet makes a copy of the Tunnel with only that field
 * changed. The copy then goes to updateTunnel, together with the Saver, the settings and error
 * states, the controller and the coroutine scope.
 */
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
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Both the trailing slot and a tap on the row can change mux, so both receive the same saver,
 * controller, scope and state holders.
 */
@Composable
private fun muxRow(
    t: Tunnel, saver: Saver,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    blue: Color,
    settingsDelegate: MutableState<Settings>,
    errorDelegate: MutableState<String?>
) {
    BagRow(
        title = tr("Мультиплексирование"),
        subtitle = null,
        leading = { muxIcon(blue) },
        trailing = { muxTrailing(t, saver, tunnel, scope, settingsDelegate, errorDelegate) },
        onClick = toggleOf(t.mux) { onMuxChange(t, saver, settingsDelegate, tunnel, scope, errorDelegate, it) },
    )
}

@Composable private fun fragIcon(blue: Color) = BagPlate(BagIcons.Scissors, blue)

/**
 * Each option pairs a stored key ("off", "fragment", "strong") with a label passed through tr.
 * selected marks the option whose key equals t.dpi.
 */
private fun openDpiSheet(
    t: Tunnel, saver: Saver,
    settingsDelegate: MutableState<Settings>,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    errorDelegate: MutableState<String?>,
    sheetDelegate: MutableState<Sheet?>
) {
    setSheet(sheetDelegate, Sheet(
        title = tr("Фрагментация пакетов"),
        options = listOf(
            "off" to tr("Выключена"),
            "fragment" to tr("Фрагментирование: TLS-рукопожатие кусками"),
            "strong" to tr("Усиленная: частями и больше шумовых пакетов AmneziaWG"),
        ),
        selected = t.dpi,
        onSelect = { updateTunnel(saver, settingsDelegate, tunnel, scope, errorDelegate, t.copy(dpi = it)) }))
}

/**
 * The subtitle is derived from the stored key by dpiLabel. The sheet repeats the row title, so the
 * two should be changed together.
 */
@Composable
private fun fragRow(
    t: Tunnel, saver: Saver,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    blue: Color,
    settingsDelegate: MutableState<Settings>,
    errorDelegate: MutableState<String?>,
    sheetDelegate: MutableState<Sheet?>
) {
    BagRow(
        title = tr("Фрагментация пакетов"),
        subtitle = dpiLabel(t.dpi),
        leading = { fragIcon(blue) },
        trailing = { BagChevron() },
        onClick = { openDpiSheet(t, saver, settingsDelegate, tunnel, scope, errorDelegate, sheetDelegate) }
    )
}

@Composable private fun fragPacketsIcon(blue: Color) = BagPlate(BagIcons.Layers, blue)

/**
 * The keys are "tlshello" or a packet range "1-1" to "1-3". The selected key becomes fragPackets
 * on the copied Tunnel.
 */
private fun openFragPacketsSheet(
    t: Tunnel, saver: Saver,
    settingsDelegate: MutableState<Settings>,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    errorDelegate: MutableState<String?>,
    sheetDelegate: MutableState<Sheet?>
) {
    setSheet(sheetDelegate, Sheet(
        title = tr("Какие пакеты делить на части"),
        options = listOf(
            "tlshello" to tr("Только TLS ClientHello (по умолчанию)"),
            "1-1" to tr("Первый пакет соединения (1-1)"),
            "1-2" to tr("Первые два пакета (1-2)"),
            "1-3" to tr("Первые три пакета (1-3)"),
        ),
        selected = t.fragPackets,
        onSelect = { updateTunnel(saver, settingsDelegate, tunnel, scope, errorDelegate, t.copy(fragPackets = it)) }))
}

/**
 * Same pattern as fragRow: the subtitle comes from fragPacketsLabel(t.fragPackets), and a tap
 * opens the matching sheet.
 */
@Composable
private fun fragPacketsRow(
    t: Tunnel, saver: Saver,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    blue: Color,
    settingsDelegate: MutableState<Settings>,
    errorDelegate: MutableState<String?>,
    sheetDelegate: MutableState<Sheet?>
) {
    BagRow(
        title = tr("Какие пакеты делить на части"),
        subtitle = fragPacketsLabel(t.fragPackets),
        leading = { fragPacketsIcon(blue) },
        trailing = { BagChevron() },
        onClick = { openFragPacketsSheet(t, saver, settingsDelegate, tunnel, scope, errorDelegate, sheetDelegate) }
    )
}

@Composable private fun fragLengthIcon(blue: Color) = BagPlate(BagIcons.Chart, blue)

/**
 * The keys are byte ranges written as "min-max". For example, choosing "100-200" stores fragLength
 * = "100-200" through updateTunnel.
 */
private fun openFragLengthSheet(
    t: Tunnel, saver: Saver,
    settingsDelegate: MutableState<Settings>,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    errorDelegate: MutableState<String?>,
    sheetDelegate: MutableState<Sheet?>
) {
    // Each label starts with the raw range, which is not passed through tr. A translated hint is
    // appended only to the smallest, default and largest ranges.
    setSheet(sheetDelegate, Sheet(
        title = tr("Длина куска, байт"),
        options = listOf(
            "10-20" to "10-20 · " + tr("мелко, медленнее"),
            "50-100" to "50-100",
            "100-200" to "100-200 · " + tr("по умолчанию"),
            "200-500" to "200-500",
            "500-1000" to "500-1000 · " + tr("крупно, быстрее"),
        ),
        selected = t.fragLength,
        onSelect = { updateTunnel(saver, settingsDelegate, tunnel, scope, errorDelegate, t.copy(fragLength = it)) }))
}
