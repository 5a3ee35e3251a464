/*
 * Feeds tunnel status into a StateChangeLogger, timing changes from t0.
 */
package pro.zenridor.bag.desktop

import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun logStateChanges(tunnel: ApiTunnelController, t0: Long) {
    tunnel.status.collect(StateChangeLogger(t0))
}
