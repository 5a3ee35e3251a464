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
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun SettingsScreen_lambda_45_0_3_9(
    t: Tunnel,
    s: Saver,
    tnl: ApiTunnelController,
    scope: CoroutineScope,
    blue: Color,
    tApi: MutableState<ServerSettings?>,
    apiError: MutableState<String?>,
    locations: MutableState<List<Location>>,
    sheet: MutableState<Sheet?>,
) {
    // Each stop is both the stored value and its label, so the selected entry is found by matching
    // t.fragLength against the same strings.
    val lenStops = listOf("0-1", "1-2", "2-4", "4-8", "8-16", "16-32", "32-64")
    // Choosing a stop never changes t; it passes a copy with only fragLength replaced to
    // SettingsScreen_tun.
    BagRow(
        tr("Длина куска, байт"),
        value = t.fragLength,
        lead = { BagPlate(BagIcons.Globe, blue) },
        tail = { BagChevron() },
        onClick = {
            sheet.value = Sheet(
                tr("Длина куска, байт"), lenStops.map { it to it },
                t.fragLength,
            ) { SettingsScreen_tun(s, tApi, tnl, scope, apiError, locations, t.copy(fragLength = it)) }
        },
    )
}

@Composable
private fun SettingsScreen_lambda_45_0_3_10(
    t: Tunnel,
    s: Saver,
    tnl: ApiTunnelController,
    scope: CoroutineScope,
    blue: Color,
    tApi: MutableState<ServerSettings?>,
    apiError: MutableState<String?>,
    locations: MutableState<List<Location>>,
    sheet: MutableState<Sheet?>,
) {
    // Keys are the bare ranges that get stored; only the labels carry translated hints, so
    // changing a hint never changes the saved value.
    BagRow(
        tr("Интервал, мс"),
        value = t.fragInterval,
        lead = { BagPlate(BagIcons.Clock, blue) },
        tail = { BagChevron() },
        onClick = {
            sheet.value = Sheet(
                tr("Интервал, мс"),
                listOf("1-5" to "1-5 · ${tr("быстро")}", "5-10" to "5-10", "10-20" to "10-20 · ${tr("по умолчанию")}", "20-50" to "20-50", "50-100" to "50-100 · ${tr("медленно, надёжнее")}"),
                t.fragInterval,
            ) { SettingsScreen_tun(s, tApi, tnl, scope, apiError, locations, t.copy(fragInterval = it)) }
        },
    )
}

@Composable
private fun SettingsScreen_lambda_45_0_3_11(
    t: Tunnel,
    s: Saver,
    tnl: ApiTunnelController,
    scope: CoroutineScope,
    blue: Color,
    tApi: MutableState<ServerSettings?>,
    apiError: MutableState<String?>,
    locations: MutableState<List<Location>>,
) {
    // The switch and a tap on the row call the same update with the same flag, so both paths stay
    // in sync; value is null because the switch shows the state.
    BagRow(
        tr("Шум"),
        value = null,
        lead = { BagPlate(BagIcons.Pulse, blue) },
        tail = { BagSwitch(t.noise) { v -> SettingsScreen_tun(s, tApi, tnl, scope, apiError, locations, t.copy(noise = v)) } },
        onClick = toggleOf(t.noise) { v -> SettingsScreen_tun(s, tApi, tnl, scope, apiError, locations, t.copy(noise = v)) },
    )
}

@Composable
private fun SettingsScreen_lambda_45_0_3_12(onImport: () -> Unit, blue: Color) {
    // This row edits no tunnel field and only hands off to onImport.
    BagRow(
        tr("Мои подключения"),
        tr("Свои ссылки и файлы конфигураций"),
        lead = { BagPlate(BagIcons.Key, blue) },
        tail = { BagChevron() },
        onClick = onImport,
    )
}
