package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Завершает сессию на сервере (ошибки игнорируются), сбрасывает аккаунт в [prefs], если он есть,
 * затем обновляет [tunnel].
 */
suspend fun logoutAndRefresh(prefs: UiPrefs?, tunnel: ApiTunnelController) {
    // A logout failure is swallowed so forgetAccount and refresh still run; refresh errors
    // propagate.
    runCatching { tunnel.api.logout() }
    prefs?.forgetAccount()
    tunnel.refresh()
}
