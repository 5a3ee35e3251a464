/*
 * Maps a core Status onto a TunnelState. The profile name is resolved to a server through the
 * caller's lookup, and fallbackServer builds one from the name when the lookup returns null.
 * Offline reasons become typed connection errors through reasonToError.
 */
package pro.zenridor.bag.domain

import pro.zenridor.bag.data.api.Status

/** Фолбек, когда профиль не нашёлся среди известных серверов. */
fun fallbackServer(name: String): BagServer {
    // The code comes from countryCodeOf, or from countryByName when that is empty. If both are
    // empty, the country stays empty and the label falls back to titleOf(name).
    val code = countryCodeOf(name).ifEmpty { countryByName(name) }
    val country = if (code.isNotEmpty()) countryName(code) else ""
    return BagServer(
        name = name,
        label = country.ifEmpty { titleOf(name) },
        countryCode = code,
        country = country,
    )
}

/**
 * Полный маппинг состояния ядра в [TunnelState].
 */
fun Status.toTunnelState(resolve: (profile: String) -> BagServer?): TunnelState {
    // server is null only for an empty profile. A connected status with no profile therefore still
    // gets fallbackServer("").
    val server = if (profile.isNotEmpty()) resolve(profile) ?: fallbackServer(profile) else null
    return when (state) {
        "connected", "degraded" ->
            TunnelState.Connected(
                server ?: fallbackServer(profile),
                since, up, down, degraded = state == "degraded",
            )
        "switching" ->
            if (server != null) {
                // During a switch with a known server, the state stays Connected but is flagged
                // degraded, so isUp remains true.
                TunnelState.Connected(server, since, up, down, degraded = true)
            } else {
                // With no profile during a switch, the previous server is unknown and detail
                // becomes the reason.
                TunnelState.Reconnecting(null, detail)
            }
        "recovering" ->
            if (reason == "no_network") TunnelState.Waiting(killSwitch)
            else TunnelState.Reconnecting(server, detail)
        "offline" ->
            when {
                // Resuming turns an empty, no_network or stopped reason into Waiting. For example,
                // resuming with "stopped" gives Waiting, while "stopped" without resuming gives
                // Disconnected.
                resuming &&
                    (reason.isEmpty() || reason == "no_network" || reason == "stopped") ->
                    TunnelState.Waiting(killSwitch)
                // Any other non-empty offline reason is treated as a failure.
                reason.isEmpty() || reason == "stopped" -> TunnelState.Disconnected
                else -> TunnelState.Error(reasonToError(reason, detail, conflict))
            }
        "preparing", "racing", "verifying", "connecting" ->
            TunnelState.Connecting(server, stage = state)
        "" -> TunnelState.Unknown
        else -> TunnelState.Disconnected
    }
}

/** Причина offline в ошибку подключения — без парсинга detail. */
fun reasonToError(reason: String, detail: String, conflict: String): BagConnectionError =
    when (reason) {
        "no_network" -> BagConnectionError.NoInternet
        "tunnel_failed" -> BagConnectionError.TunnelFailed
        "node_unreachable" -> BagConnectionError.ServerUnavailable
        "system_conflict" ->
            BagConnectionError.OtherVpnDetected(conflict.ifEmpty { detail })
        "captive_portal" -> BagConnectionError.CaptivePortal
        "auth_required" -> BagConnectionError.AuthenticationRequired
        "pq_unavailable" -> BagConnectionError.PQUnavailable
        "nodes_blocked" -> BagConnectionError.NodesBlocked
        "no_subscription" -> BagConnectionError.SubscriptionUnavailable
        "operator_balance" -> BagConnectionError.OperatorBalance
        "vpn_not_permitted" -> BagConnectionError.PermissionDenied
        else -> BagConnectionError.Internal(detail.ifEmpty { reason })
    }
