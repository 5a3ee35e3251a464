/*
 * Loads settings from the tunnel's API into a Compose state holder.
 */
package pro.zenridor.bag.presentation.dns

import androidx.compose.runtime.MutableState

import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * If the call throws, the state keeps its old value and the failure comes back inside the Result.
 */
private suspend fun saveSettings(tunnel: ApiTunnelController, settings: MutableState<Settings?>) =
    runCatching { settings.value = tunnel.api.settings() }
