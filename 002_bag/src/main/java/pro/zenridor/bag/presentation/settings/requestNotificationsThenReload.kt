/*
 * Requests notification permission, then re-polls the card's permissions using the caller's
 * permState.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.Permissions

/** Request notifications, then re-poll the card. */
internal suspend fun requestNotificationsThenReload(
    dev: DevicePermissions,
    permState: MutableState<Permissions?>,
) {
    dev.requestNotifications()
    // The poll runs only after the request call has returned.
    loadPermissionsCard(dev, permState)
}
