package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController
import kotlinx.coroutines.CoroutineScope

// Settings rows for multiplexing, fragmentation, packet splitting and fragment length,
// with their icons and choice sheets. Helpers used here and declared elsewhere in this file:
// dpiLabel, fragPacketsLabel, setSheet, muxIcon, muxTrailing, muxToggleChanged, applyTunnel.

// --- Мультиплексирование ---
@Composable
private fun muxRow(
    t: Tunnel,
    saver: Saver,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    blue: Color,
    settings: MutableState<ClientSettings?>,
    error: MutableState<String?>,
    policy: MutableState<PolicyResponse?>,
) = BagRow(
    title = tr("Мультиплекс"),
    subtitle = tr("Сайты открываются быстрее"),
    leading = { muxIcon(blue) },
    trailing = { muxTrailing(t, saver, tunnel, scope, settings, error, policy) },
    onClick = toggleOf(t.mux) { checked ->
        muxToggleChanged(t, saver, settings, tunnel, scope, error, policy, checked)
    },
)

// --- Фрагментация пакетов ---
@Composable
private fun fragmentIcon(blue: Color) {
    BagPlate(BagIcons.Scissors, blue)
}

/**
 * Not composable, so it can run from onClick. The first element of each pair is the value written
 * into t.dpi; only the second is translated for display.
 */
private fun fragmentSheet(
    t: Tunnel, saver: Saver, settings: MutableState<ClientSettings?>, tunnel: ApiTunnelController,
    scope: CoroutineScope, error: MutableState<String?>, policy: MutableState<PolicyResponse?>,
    sheet: MutableState<Sheet?>,
) = setSheet(sheet, Sheet(
    title = tr("Фрагментация пакетов"),
    options = listOf(
        "off" to tr("Выключена"),
        "fragment" to tr("Фрагментирование: TLS-рукопожатие кусками"),
        "strong" to tr("Усиленная: частями и больше шумовых пакетов AmneziaWG"),
    ),
    selected = t.dpi,
    onSelect = { applyTunnel(saver, settings, tunnel, scope, error, policy, t.copy(dpi = it)) },
))

/**
 * The subtitle shows the current t.dpi through dpiLabel. A tap opens the choice sheet instead of
 * toggling.
 */
@Composable
private fun fragmentRow(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController, scope: CoroutineScope, blue: Color,
    settings: MutableState<ClientSettings?>, error: MutableState<String?>,
    policy: MutableState<PolicyResponse?>, sheet: MutableState<Sheet?>,
) = BagRow(
    title = tr("Фрагментация"),
    subtitle = dpiLabel(t.dpi),
    leading = { fragmentIcon(blue) },
    trailing = { BagChevron() },
    onClick = { fragmentSheet(t, saver, settings, tunnel, scope, error, policy, sheet) },
)

// --- Какие начальные пакеты дробить на части ---
@Composable
private fun packetsIcon(blue: Color) {
    BagPlate(BagIcons.Layers, blue)
}

/**
 * Keys are stored as-is in t.fragPackets. Going by the labels, "1-2" means the first two packets
 * of a connection, and "tlshello" is the default.
 */
private fun packetsSheet(
    t: Tunnel, saver: Saver, settings: MutableState<ClientSettings?>, tunnel: ApiTunnelController,
    scope: CoroutineScope, error: MutableState<String?>, policy: MutableState<PolicyResponse?>,
    sheet: MutableState<Sheet?>,
) = setSheet(sheet, Sheet(
    title = tr("Какие пакеты делить на части"),
    options = listOf(
        "tlshello" to tr("Только TLS ClientHello (по умолчанию)"),
        "1-1" to tr("Первый пакет соединения (1-1)"),
        "1-2" to tr("Первые два пакета (1-2)"),
        "1-3" to tr("Первые три пакета (1-3)"),
    ),
    selected = t.fragPackets,
    onSelect = { applyTunnel(saver, settings, tunnel, scope, error, policy, t.copy(fragPackets = it)) },
))

@Composable
private fun packetsRow(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController, scope: CoroutineScope, blue: Color,
    settings: MutableState<ClientSettings?>, error: MutableState<String?>,
    policy: MutableState<PolicyResponse?>, sheet: MutableState<Sheet?>,
) = BagRow(
    title = tr("Какие пакеты делить на части"),
    subtitle = fragPacketsLabel(t.fragPackets),
    leading = { packetsIcon(blue) },
    trailing = { BagChevron() },
    onClick = { packetsSheet(t, saver, settings, tunnel, scope, error, policy, sheet) },
)

// --- Длина кусочков, на которые режем начальные пакеты (байты) ---
@Composable
private fun lengthIcon(blue: Color) {
    BagPlate(BagIcons.Chart, blue)
}

/**
 * Keys are "min-max" byte ranges kept untranslated in t.fragLength. Only the hint after "·" goes
 * through tr, so the number shown matches the stored value. For example, "100-200" is labelled as
 * the default. Per the labels, smaller pieces are slower and larger ones faster.
 */
private fun lengthSheet(
    t: Tunnel, saver: Saver, settings: MutableState<ClientSettings?>, tunnel: ApiTunnelController,
    scope: CoroutineScope, error: MutableState<String?>, policy: MutableState<PolicyResponse?>,
    sheet: MutableState<Sheet?>,
) = setSheet(sheet, Sheet(
    title = tr("Длина куска, байт"),
    options = listOf(
        "10-20" to "10-20 · ${tr("мелко, медленнее")}",
        "50-100" to "50-100",
        "100-200" to "100-200 · ${tr("по умолчанию")}",
        "200-500" to "200-500",
        "500-1000" to "500-1000 · ${tr("крупно, быстрее")}",
    ),
    selected = t.fragLength,
    onSelect = { applyTunnel(saver, settings, tunnel, scope, error, policy, t.copy(fragLength = it)) },
))
