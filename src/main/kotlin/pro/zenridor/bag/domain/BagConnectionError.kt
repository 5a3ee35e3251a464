package pro.zenridor.bag.domain

// Why a Connect attempt failed.
sealed interface BagConnectionError {
    // No upstream network at all.
    data object NoInternet : BagConnectionError

    // A captive portal blocked the tunnel.
    data object CaptivePortal : BagConnectionError

    // The mobile operator blocks traffic because of the account balance.
    data object OperatorBalance : BagConnectionError

    // The nodes are blocked from the user's network.
    data object NodesBlocked : BagConnectionError

    // The server is unavailable.
    data object ServerUnavailable : BagConnectionError

    // Auth required (no credentials).
    data object AuthenticationRequired : BagConnectionError

    // No usable subscription.
    data object SubscriptionUnavailable : BagConnectionError

    // Conflicting VPN client running.
    data class OtherVpnDetected(val name: String) : BagConnectionError

    // Android VPN consent denied.
    data object PermissionDenied : BagConnectionError

    // The tunnel failed to start.
    data object TunnelFailed : BagConnectionError

    // Post-Quantum is not available.
    data object PQUnavailable : BagConnectionError

    // Anything we couldn't classify, with its raw message.
    data class Internal(val message: String) : BagConnectionError
}
