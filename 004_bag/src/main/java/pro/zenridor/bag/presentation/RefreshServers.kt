/*
 * Reloads the server list through the tunnel controller while a refreshing flag is raised, then
 * reports the result as a localized toast: the server count on success, or a failure message.
 */
package pro.zenridor.bag.presentation

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

// Reload the server list; the outcome becomes a toast string.
suspend fun refreshServers(refreshing: MutableState<Boolean>, tunnel: ApiTunnelController, toast: MutableState<String?>) {
    refreshing.value = true
    toast.value = runCatching {
        tunnel.reloadServers()
    }.map {
        // The count is read from tunnel.servers only after reloadServers returns.
        trf("Список обновлён · {n}", "n" to plural(tunnel.servers.value.size, "сервер", "сервера", "серверов"))
    }.getOrElse { tr("Не удалось обновить") + ": " + humanError(it.message) }
    // Still reached on failure, because runCatching turns the thrown error into the failure toast.
    refreshing.value = false
}
