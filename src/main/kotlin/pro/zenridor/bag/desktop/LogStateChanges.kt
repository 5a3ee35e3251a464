/*
 * Logs tunnel state transitions through StateChangeLogger, which reads and updates a shared
 * previous-state holder.
 */
package pro.zenridor.bag.desktop

import kotlin.jvm.internal.Ref
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Пишет смены состояния туннеля в stderr. */
suspend fun logStateChanges(tunnel: ApiTunnelController, t0: Long) {
    // Starting from an empty string means that an initial null or empty state is never printed.
    val prev = Ref.ObjectRef<String>().also { it.element = "" }
    tunnel.status.collect(StateChangeLogger(prev, t0))
}
