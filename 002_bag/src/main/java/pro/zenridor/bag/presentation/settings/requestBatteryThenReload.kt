package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.Permissions

/** Request the battery exemption, then re-poll the card. */
internal suspend fun requestBatteryThenReload(
    dev: DevicePermissions,
    permState: MutableState<Permissions?>,
) {
    // The exemption is requested first so the following re-poll shows its new state.
    dev.requestBattery()
    loadPermissionsCard(dev, permState)
}
