/*
 * Models the tunnel as a closed set of states, from Unknown through connecting, connected and
 * reconnecting to waiting, disconnected or failed. Each case carries only the data its state
 * needs.
 */
package pro.zenridor.bag.domain

/**
 * Одно состояние туннеля. Нехватка данных моделируется как [Unknown],
 * а не как [Disconnected].
 */
sealed interface TunnelState {
    data object Unknown : TunnelState
    data object Disconnected : TunnelState
    data class Connecting(val server: BagServer?, val stage: String) : TunnelState
    data class Connected(
        val server: BagServer,
        val sinceIso: String,
        val up: Long,
        val down: Long,
        val degraded: Boolean,
    ) : TunnelState
    data class Reconnecting(val previous: BagServer?, val why: String) : TunnelState
    data class Waiting(val protected: Boolean) : TunnelState
    data class Error(val error: BagConnectionError) : TunnelState

    val isUp: Boolean get() = this is Connected
    /**
     * Only Connected counts as up, and only Connecting and Reconnecting count as busy, so Unknown,
     * Waiting, Disconnected and Error are neither.
     */
    val isBusy: Boolean get() = this is Connecting || this is Reconnecting
}
