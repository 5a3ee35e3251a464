/*
 * Turns a split on, saves it through the tunnel's API and reports the outcome through two setters.
 */
package pro.zenridor.bag.presentation.games

import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun setSplitAndReport(
    tunnel: ApiTunnelController,
    s: Split,
    splitState: (Split) -> Unit,
    errorState: (String?) -> Unit,
) {
    try {
        val api = tunnel.api
        // Forces both flags on, whatever the caller passed.
        val withSplit = s.copy(enabled = true, russiaDirect = true)
        splitState(api.setSplit(withSplit))
    } catch (t: Throwable) {
        errorState(humanError(t.message))
    }
}
