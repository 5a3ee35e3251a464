/*
 * Logs in with the key exactly as given (not trimmed), then refreshes.
 */
package pro.zenridor.bag.presentation.login

import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun loginAndRefresh(tunnel: ApiTunnelController, key: String) {
    tunnel.loginKey(key); tunnel.refresh()
}
