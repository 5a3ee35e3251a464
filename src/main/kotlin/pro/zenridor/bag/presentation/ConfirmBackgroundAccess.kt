/*
 * Suspends on confirmBackground; any exception it throws reaches the caller uncaught.
 */
package pro.zenridor.bag.presentation

import pro.zenridor.bag.platform.DevicePermissions

/** Подтверждает фоновый доступ устройства. */
suspend fun confirmBackgroundAccess(permissions: DevicePermissions) {
    permissions.confirmBackground()
}
