/*
 * Re-polls the card's permissions by passing the device and shared state straight through, without
 * making any request first.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.Permissions

/** Re-poll the card's permissions. */
internal suspend fun reloadPermissionsCard(
    dev: DevicePermissions,
    permState: MutableState<Permissions?>,
) {
    loadPermissionsCard(dev, permState)
}
