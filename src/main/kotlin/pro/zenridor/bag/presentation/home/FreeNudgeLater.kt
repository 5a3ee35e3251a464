/*
 * Reports a "later" answer for the nudge kind and ignores any failure.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun freeNudgeLater(tunnel: ApiTunnelController, kind: String) {
    runCatching { tunnel.api.freeNudge(kind, "later") }
}
