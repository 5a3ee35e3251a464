/*
 * Loads the app list and active flag through the tunnel's API into two Compose states.
 */
package pro.zenridor.bag.presentation.apps

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.AppInfo
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun fetchApps(
    tunnel: ApiTunnelController, apps: MutableState<List<AppInfo>>,
    active: MutableState<Boolean>,
) {
    // Any failure is swallowed, and both states stay as they were, because neither is written
    // until the call returns.
    runCatching {
        val r = tunnel.api.apps()
        apps.value = r.apps
        active.value = r.active
    }
}
