package pro.zenridor.bag.presentation.split

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.tunnel.ApiTunnelController

// Reloads the split settings from the API; failures are ignored.
internal suspend fun saveSplit(
    tunnel: ApiTunnelController,
    splitState: MutableState<Split>,
) {
    // runCatching also swallows coroutine cancellation, and splitState keeps its previous value on
    // any failure.
    runCatching {
        // The state is only replaced after the fetch succeeds, so a failed call never clears it.
        val fresh = tunnel.api.split()
        splitState.value = fresh
    }
}
