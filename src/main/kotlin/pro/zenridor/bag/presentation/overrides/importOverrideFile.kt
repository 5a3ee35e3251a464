/*
 * Imports the override text through the tunnel's API and, on success, replaces the shown list with
 * the one the API returns.
 */
package pro.zenridor.bag.presentation.overrides

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.IpOverride
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun importOverrides(
    tunnel: ApiTunnelController,
    errorState: MutableState<String?>,
    textState: MutableState<String>,
    listState: MutableState<List<IpOverride>>,
    doneState: MutableState<String?>,
) {
    // Reset first so an earlier error doesn't linger beside this attempt's result.
    setOverrideError(errorState, null)
    runCatching { tunnel.api.importOverrides(getOverrideText(textState)) }
        .onSuccess {
            setOverrideList(listState, it)
            setOverrideText(textState, "")
            // n is the size of the list the API returned.
            setOverrideDone(doneState, trf("Импортировано. Всего переопределений: {n}", "n" to it.size))
        }
        .onFailure { setOverrideError(errorState, humanError(it.message)) }
}
