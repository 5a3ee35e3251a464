package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable private fun doctorRow(onDoctor: () -> Unit, red: Color) {
    BagRow(
        title = tr("Проверить и починить"),
        subtitle = tr("Связь, настройки и разрешения"),
        icon = { doctorRowIcon(red) },
        toggle = { BagChevron() },
        onClick = onDoctor,
    )
}

@Composable private fun connectionsRow(
    onConnections: () -> Unit, grey: Color,
) {
    BagRow(
        title = tr("Активные подключения"),
        subtitle = tr("Что сейчас идёт через туннель, а что напрямую"),
        icon = { connectionsIcon(grey) },
        toggle = { BagChevron() },
        onClick = onConnections,
    )
}

@Composable private fun connectionsIcon(grey: Color) {
    BagPlate(imageVector = BagIcons.Globe, bg = grey)
}

@Composable private fun logsRow(onLogs: () -> Unit, grey: Color) {
    BagRow(
        title = tr("Журнал"),
        subtitle = tr("Какие сайты открывались и куда подключались"),
        icon = { logsIcon(grey) },
        toggle = { BagChevron() },
        onClick = onLogs,
    )
}

@Composable private fun logsIcon(grey: Color) {
    BagPlate(imageVector = BagIcons.List, bg = grey)
}

/**
 * The switch and the row tap both call setTelemetry inside scope, outside composition. Failures
 * are written to the shared error state and do not propagate.
 */
@Composable private fun statsRow(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    statusDelegate: State<Status?>,
    grey: Color,
    error: MutableState<String?>,
) {
    // Compared with true so that a null status or a null telemetry flag shows the switch as off.
    // The switch mirrors this reported value rather than the tap, so it moves only when
    // statusDelegate delivers a new status.
    val telemetryOn = settingsStatus(statusDelegate)?.telemetry == true
    BagRow(
        title = tr("Статистика качества связи"),
        subtitle = tr("Удачные и неудачные подключения — на telemetry.example, без сайтов, которые вы открываете"),
        icon = { chartIcon(grey) },
        toggle = {
            BagSwitch(
                on = telemetryOn,
                onChange = { newValue ->
                    scope.launch {
                        // Persist the switch position server-side; surface a message on failure
                        try {
                            tunnel.setTelemetry(newValue)
                        } catch (e: Exception) {
                            // Some exceptions carry no message, and the translated fallback keeps
                            // the failure visible.
                            error.value = e.message ?: tr("Не удалось отправить")
                        }
                    }
                },
            )
        },
        onClick = {
            scope.launch {
                try {
                    // Inverts the value read at this composition, so two taps before a new status
                    // arrives both send the same value.
                    tunnel.setTelemetry(!telemetryOn)
                } catch (e: Exception) {
                    error.value = e.message ?: tr("Не удалось отправить")
                }
            }
        },
    )
}

@Composable private fun chartIcon(grey: Color) {
    BagPlate(imageVector = BagIcons.Chart, bg = grey)
}

@Composable private fun disclosureRow(onDisclosure: () -> Unit, grey: Color) {
    BagRow(
        title = tr("Как работает туннель"),
        subtitle = tr("Что BAG хранит и чего не собирает"),
        icon = { shieldIcon(grey) },
        toggle = { BagChevron() },
        onClick = onDisclosure,
    )
}

@Composable private fun shieldIcon(grey: Color) {
    BagPlate(imageVector = BagIcons.Shield, bg = grey)
}
