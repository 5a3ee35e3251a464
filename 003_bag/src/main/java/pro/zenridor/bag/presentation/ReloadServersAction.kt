/*
 * Reloads the server list through the tunnel controller and reports the result by writing shared
 * Compose state. The refreshing flag is up for the duration of the reload. The toast gets either
 * the new server count or an error text.
 */
package pro.zenridor.bag.presentation

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

/** The "reload the server list" action (caller's scope). */
internal class ReloadServersAction(
    private val refreshing: MutableState<Boolean>,
    private val tunnel: ApiTunnelController,
    private val toast: MutableState<String>,
) {
    suspend fun run() {
        refreshing.value = true
        // runCatching turns any exception from the reload into the failure branch, so the toast
        // shows a message and the error does not reach the caller. On success the count is read
        // from the controller's servers state after the reload.
        toast.value =
            runCatching { tunnel.reloadServers() }
                .fold(
                    onSuccess = {
                        val n = tunnel.servers.value.size
                        trf(
                            "Список обновлён · {n}",
                            "n" to plural(n, "сервер", "сервера", "серверов"),
                        )
                    },
                    onFailure = { e -> tr("Не удалось обновить") + ": " + humanError(e.message) },
                )
        // runCatching catches every Throwable, so this line also runs after a failed reload and
        // the flag does not stay raised.
        refreshing.value = false
    }
}
