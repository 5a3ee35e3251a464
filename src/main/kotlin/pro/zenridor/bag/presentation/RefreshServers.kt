/*
 * Reloads the tunnel's servers while refreshing is true, then posts a localized toast: the
 * pluralized server count on success, or the failure with a humanized error.
 */
package pro.zenridor.bag.presentation

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Перезагружает список серверов подписки и сообщает об итоге тостом. */
suspend fun refreshServers(
    refreshing: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    toast: MutableState<String?>,
) {
    refreshing.value = true
    // runCatching turns a failed reload into a message, so refreshing is still reset afterwards.
    val result = runCatching { tunnel.reloadServers() }
    val message = if (result.isSuccess) {
        trf("Список обновлён · {n}", "n" to plural(
            tunnel.servers.value.size,
            "сервер",
            "сервера",
            "серверов",
        ))
    } else {
        tr("Не удалось обновить") + ": " + humanError(result.exceptionOrNull()?.message)
    }
    toast.value = message
    refreshing.value = false
}
