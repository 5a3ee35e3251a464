package pro.zenridor.bag.presentation

import pro.zenridor.bag.platform.DevicePermissions

/** Confirms background permission on the device (caller's scope). */
internal class ConfirmBackgroundAction(
    private val device: DevicePermissions,
) {
    /**
     * Only forwards to the device; suspends until confirmBackground returns.
     */
    suspend fun run() {
        device.confirmBackground()
    }
}
