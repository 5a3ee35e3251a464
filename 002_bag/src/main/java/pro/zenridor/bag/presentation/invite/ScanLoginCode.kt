/*
 * Reads a QR, turns it into a login code with scannedCode against the site host list, then fetches
 * that code's login info and opens the confirmation.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.DeviceLoginInfo
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Сканирует QR-код входа и запрашивает данные для подтверждения. */
private suspend fun scanLoginCode(
    device: DevicePermissions,
    tunnel: ApiTunnelController,
    siteHosts: MutableState<List<String>>,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    info: MutableState<DeviceLoginInfo>,
    confirm: MutableState<Boolean>,
) {
    // A cancelled scan returns with no state change.
    val raw = device.scanQr() ?: return
    val c = scannedCode(raw, siteHosts.value) ?: run {
        // An unrecognised scan only sets this message.
        error.value = tr("Это не код входа BAG")
        return
    }
    code.value = c
    error.value = null
    busy.value = true
    // The confirmation opens only after this returns; an exception propagates to the caller.
    info.value = tunnel.api.deviceLoginInfo(c)
    busy.value = false
    confirm.value = true
}
