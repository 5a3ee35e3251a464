/*
 * Scans a QR code, extracts a login code valid for the known site hosts, fetches that code's login
 * details and opens the confirmation step.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.DeviceLoginInfo
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.tunnel.ApiTunnelController

private suspend fun scanAndLink(
    device: DevicePermissions,
    tunnel: ApiTunnelController,
    siteHosts: MutableState<List<String>>,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    info: MutableState<DeviceLoginInfo?>,
    confirm: MutableState<Boolean>,
) {
    // A null scan ends quietly, without setting an error.
    val raw = device.scanQr() ?: return
    val c = scannedCode(raw, siteHosts.value)
    if (c == null) {
        error.value = tr("Это не код входа BAG")
        return
    }
    code.value = c
    error.value = null
    busy.value = true
    // busy covers only this network fetch; confirm is raised after info is set.
    info.value = tunnel.api.deviceLoginInfo(c)
    busy.value = false
    confirm.value = true
}
