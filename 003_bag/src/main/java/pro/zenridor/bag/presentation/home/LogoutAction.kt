/*
 * Logs out on the server, ignoring any failure, then forgets the stored account if prefs exist,
 * and refreshes the tunnel.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

internal class LogoutAction(private val prefs: UiPrefs?, private val tunnel: ApiTunnelController) {
    suspend operator fun invoke() {
        runCatching { tunnel.api.logout() }
        prefs?.forgetAccount()
        tunnel.refresh()
    }
}
