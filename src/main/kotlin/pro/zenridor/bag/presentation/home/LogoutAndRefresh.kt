/*
 * Logs the account out, forgets it locally, then refreshes the tunnel.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun logoutAndRefresh(
    prefs: UiPrefs?,
    tunnel: ApiTunnelController,
) {
    // A failed server logout is ignored so forgetting and the refresh still run.
    runCatching { tunnel.api.logout() }
    prefs?.forgetAccount()
    tunnel.refresh()
}
