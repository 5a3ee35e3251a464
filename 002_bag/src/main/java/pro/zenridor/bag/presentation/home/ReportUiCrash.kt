/*
 * Posts the stored UI crash text as an automatic bug report. The saved crash is cleared and done
 * is set only if the call succeeds and the response reports it as sent. Busy is then cleared and
 * the tunnel refreshed.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.BugRequest
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.tunnel.ApiTunnelController

@Suppress("TooGenericExceptionCaught")
private suspend fun reportUiCrash(
    tunnel: ApiTunnelController,
    uiCrash: String?,
    device: DevicePermissions,
    done: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val posted = runCatching {
        tunnel.api.bugReport(
            BugRequest(
                issue = "Автоматический отчёт о падении",
                crash = uiCrash.orEmpty(),
            ),
        )
    }
    if (posted.isSuccess) {
        if (posted.getOrThrow().sent) {
            device.clearUiCrash()
            done.value = true
        }
    }
    busy.value = false
    tunnel.refresh()
}
