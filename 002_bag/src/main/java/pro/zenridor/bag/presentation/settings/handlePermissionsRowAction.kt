package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.Permissions

/**
 * Routes a tap on the permissions row to the first missing step: notifications, then the
 * vendor background confirmation (when a background vendor is known), then the battery
 * exemption (when none is), otherwise the auto-pause settings. Always re-polls afterwards.
 */
internal suspend fun handlePermissionsRowAction(
    p: Permissions?,
    dev: DevicePermissions,
    permState: MutableState<Permissions?>,
) {
    // Branch order sets priority. When p is null every guarded branch fails, so the tap falls
    // through to the auto-pause settings.
    when {
        p != null && !p.notifications -> dev.requestNotifications()
        // Whether a vendor is known decides between the background and battery steps; a tap never
        // reaches both.
        dev.backgroundVendor.isNotEmpty() && p != null && !p.backgroundConfirmed -> {
            // Settings open before the background step is marked confirmed.
            dev.openAppSettings()
            dev.confirmBackground()
        }
        dev.backgroundVendor.isEmpty() && p != null && !p.batteryUnrestricted -> dev.requestBattery()
        else -> dev.openAutoPause()
    }
    // Runs after every branch, including the auto-pause fallback.
    loadPermissionsRow(dev, permState)
}
