/*
 * Reports a "pay" answer for the nudge kind, then opens the cabinet even if that report failed.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun freeNudgePay(tunnel: ApiTunnelController, kind: String) {
    runCatching { tunnel.api.freeNudge(kind, "pay") }
    openCabinet(tunnel.api)
}
