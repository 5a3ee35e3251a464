package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.Permissions

/** Re-poll the row's permissions — mirrors [reloadPermissionsCard] for the row variant. */
internal suspend fun reloadPermissionsRow(
    dev: DevicePermissions,
    permState: MutableState<Permissions?>,
) {
    // Kept separate from the card reload because the row loads through loadPermissionsRow instead.
    loadPermissionsRow(dev, permState)
}
