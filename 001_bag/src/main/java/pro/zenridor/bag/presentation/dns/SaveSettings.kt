package pro.zenridor.bag.presentation.dns

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun saveSettings(tunnel: ApiTunnelController, settingsState: MutableState<Settings>) {
  // Any failure while reloading the settings is ignored.
  runCatching {
    // The state changes only when the fetch succeeds; on failure it keeps its previous settings.
    settingsState.value = tunnel.api.settings()
  }
}
