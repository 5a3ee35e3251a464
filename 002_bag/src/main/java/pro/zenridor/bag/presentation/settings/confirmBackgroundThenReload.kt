package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.Permissions

/** Confirm the background step, then re-poll the card. */
internal suspend fun confirmBackgroundThenReload(
    dev: DevicePermissions,
    permState: MutableState<Permissions?>,
) {
    // The step is confirmed before re-polling so the card no longer shows it as pending.
    dev.confirmBackground()
    loadPermissionsCard(dev, permState)
}
