/*
 * Clears all overrides through the tunnel's API and mirrors the outcome into Compose state:
 * success empties the list and resets the confirmation flag and both messages, while failure sets
 * only the error text.
 */
package pro.zenridor.bag.presentation.overrides

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.IpOverride
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Unlike importOverrides, this does not reset errorState first; an earlier error is cleared
 * once the clear succeeds.
 */
suspend fun clearOverrides(
    tunnel: ApiTunnelController,
    listState: MutableState<List<IpOverride>>,
    confirmClearState: MutableState<Boolean>,
    doneState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    // Exceptions from the call go to onFailure rather than propagating to the caller.
    runCatching { tunnel.api.clearOverrides() }
        .onSuccess {
            setOverrideList(listState, emptyList())
            setOverrideConfirmClear(confirmClearState, false)
            setOverrideDone(doneState, null)
            setOverrideError(errorState, null)
        }
        .onFailure { setOverrideError(errorState, humanError(it.message)) }
}
