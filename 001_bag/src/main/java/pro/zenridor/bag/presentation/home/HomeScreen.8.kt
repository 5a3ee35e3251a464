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

// Shows a notice after a crash of the UI or the core and lets the user send or dismiss a report.
@Composable
private fun CrashNotice(
    tunnel: ApiTunnelController,
    device: DevicePermissions,
    coreCrashed: Boolean,
) {
    // Collected only to key the remember below, so a service restart re-reads the stored UI crash.
    val epoch by tunnel.serviceEpoch.collectAsState()
    // Re-read the stored UI crash whenever the service restarts or the core crash flag changes.
    val uiCrash = remember(coreCrashed, epoch) { device.uiCrash() }
    var done by remember { mutableStateOf(false) }
    // While busy, the send action and the dismiss button are hidden, so a report cannot be sent
    // twice or dismissed mid-send.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Shown only when the core crashed or a UI crash is stored.
    if (done || (!coreCrashed && uiCrash == null)) return
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalAlignment = Alignment.End) {
        BagNotice(
            if (busy) tr("Отправляю отчёт…") else tr("В прошлый раз приложение закрылось с ошибкой. Отправьте отчёт, чтобы мы её исправили."),
            BagColors.Warn,
            BagIcons.Warning,
            if (busy) null else tr("Отправить отчёт"),
            {
                busy = true
                scope.launch {
                    // With no stored UI crash, the report carries no crash.txt, only the bugreport
                    // attachments.
                    tunnel.submitFeedback(
                        "Отчёт о сбое — ${device.appVersion()}",
                        null, null, "crash",
                        listOfNotNull(uiCrash?.let { "crash.txt" to it }),
                        device.bugreportAttachments(),
                    )
                    // Both crash records are cleared only after submitFeedback returns.
                    tunnel.clearCoreCrash()
                    device.clearUiCrash()
                    done = true
                }
            },
        )
        if (!busy) {
            BagTextButton(tr("Не отправлять"), {
                device.clearUiCrash()
                scope.launch { tunnel.clearCoreCrash() }
                // Hides the notice at once, without waiting for clearCoreCrash to finish.
                done = true
            }, color = BagColors.Hint)
        }
    }
}
