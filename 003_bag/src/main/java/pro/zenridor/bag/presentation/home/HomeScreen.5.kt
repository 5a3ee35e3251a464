/*
 * Shows a warning notice after a crash in the previous run, offering to send a report or to
 * dismiss it. The stored UI crash comes from the device layer, and a core crash arrives as a flag.
 * Sending passes the UI crash to the tunnel and then clears it. Dismissing clears both the UI and
 * core crash records.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Offers to send a report about a crash in the previous run. */
@Composable
private fun CrashNotice(tunnel: ApiTunnelController, device: DevicePermissions, coreCrashed: Boolean) {
    val epoch by tunnel.serviceEpoch.collectAsState()
    // Re-read the stored UI crash whenever the core crash flag or the service epoch changes.
    val shown = remember(coreCrashed, epoch) { device.uiCrash() }
    // Local state kept for this composition: once true, the notice stays hidden even if the crash
    // inputs change.
    var done by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A core crash alone is enough to show the notice, so shown may be null when it is sent.
    if (done || (!coreCrashed && shown == null)) return
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalAlignment = Alignment.End) {
        BagNotice(
            text =
                if (busy) tr("Отправляю отчёт…")
                else tr("В прошлый раз приложение закрылось с ошибкой. Отправьте отчёт, чтобы мы её исправили."),
            color = BagColors.warn,
            icon = BagIcons.Warning,
            action = if (busy) null else tr("Отправить отчёт"),
            onAction = {
                busy = true
                scope.launch {
                    tunnel.sendCrashReport(shown)
                    // The stored UI crash is cleared only after sendCrashReport returns.
                    device.clearUiCrash()
                    busy = false
                    done = true
                }
            },
        )
        if (!busy) BagTextButton(
            tr("Не отправлять"),
            {
                // The notice hides at once, before the clearing calls run.
                done = true
                scope.launch {
                    device.clearUiCrash()
                    tunnel.clearCoreCrash()
                }
            },
            color = BagColors.hint,
        )
    }
}
