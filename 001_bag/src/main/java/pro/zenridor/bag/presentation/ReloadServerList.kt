package pro.zenridor.bag.presentation

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Reload the server list, toggling the spinner state and showing a toast
 * with the result (server count on success, the error otherwise).
 */
internal suspend fun reloadServerList(
    refreshing: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    toast: MutableState<String?>,
) {
    refreshing.value = true
    // runCatching keeps a failed reload from skipping the lines below, so the spinner is always
    // reset.
    val failure = runCatching { tunnel.reloadServers() }.exceptionOrNull()
    val msg = if (failure == null) {
        // The count is read after the reload, so it reflects the new list, e.g. 5 gives "5
        // серверов".
        trf(
            "Список обновлён · {n}",
            "n" to plural(tunnel.servers.value.size, "сервер", "сервера", "серверов"),
        )
    } else {
        tr("Не удалось обновить") + ": " + humanError(failure.message)
    }
    toast.value = msg
    // Cleared only after the toast is set, so the spinner stays up until a result is shown.
    refreshing.value = false
}
