package pro.zenridor.bag.presentation

import pro.zenridor.bag.platform.DevicePermissions

/** Report the "allow background work" decision to DevicePermissions. */
internal suspend fun confirmBackground(device: DevicePermissions) {
    // Suspends until DevicePermissions has handled the confirmation.
    device.confirmBackground()
}
