/*
 * Converts the daemon's Status into the UI's TunnelState and picks the server to show. The server
 * comes from the caller's resolve lookup, and fallbackServer builds one from the profile name when
 * resolve finds nothing. The state string chooses the variant. For "recovering" and "offline" the
 * reason is checked too, and offline reasons go through reasonToError.
 */
package pro.zenridor.bag.domain

import pro.zenridor.bag.data.api.Status

/**
 * Мапим состояние демона (Status) в состояние UI + выбор сервера
 * (по имени профиля → BagServer).
 */
fun Status.toTunnelState(resolve: (profile: String) -> BagServer?): TunnelState {
    // An empty profile becomes null, so srv stays null and Connecting or Reconnecting carry no
    // server. Connected still needs a server, so it calls fallbackServer(profile) even with an
    // empty name.
    val name = profile.ifEmpty { null }
    // Сервер по имени выбранного профиля; если resolve не нашёл — строим
    // запасной сервер из имени профиля.
    val srv = name?.let { resolve(it) ?: fallbackServer(it) }
    // With a resolvable profile, "switching" stays Connected with degraded=true, so the UI keeps
    // the server. Without a profile it becomes Reconnecting(null, detail). An empty state maps to
    // Unknown, and any unlisted state maps to Disconnected.
    return when (state) {
        "connected", "degraded" -> TunnelState.Connected(
            server = srv ?: fallbackServer(profile), connectedAt = since,
            bytesUp = up, bytesDown = down, degraded = state == "degraded"
        )
        "verifying", "preparing", "racing", "connecting" -> TunnelState.Connecting(srv, state)
        "recovering" -> if (reason == "no_network") TunnelState.Waiting(killSwitch)
        else TunnelState.Reconnecting(srv, detail)
        "switching" -> if (srv != null) TunnelState.Connected(srv, since, up, down, true)
        else TunnelState.Reconnecting(null, detail)
        "offline" -> when {
            // Идёт возобновление и ждём сеть: это НЕ ошибка — ждём связь.
            resuming && (reason.isEmpty() || reason == "no_network" ||
                reason == "stopped") -> TunnelState.Waiting(killSwitch)
            // This is checked after the resuming branch. So "no_network" gives Waiting while
            // resuming, but Error(NoInternet) otherwise. A bare "stopped" counts as a normal stop.
            reason.isNotEmpty() && reason != "stopped" ->
                TunnelState.Error(reasonToError(reason, detail, conflict))
            else -> TunnelState.Disconnected
        }
        "" -> TunnelState.Unknown
        else -> TunnelState.Disconnected
    }
}

/** Запасной сервер из имени профиля, когда resolve его не нашёл. */
fun fallbackServer(name: String): BagServer {
    // countryByName is tried only when countryCodeOf returns empty.
    val code = countryCodeOf(name).ifEmpty { countryByName(name) }
    val cn = if (code.isNotEmpty()) countryName(code) else ""
    // With no code, cn stays empty and the title comes from titleOf(name). The profile name is
    // kept as the id in both cases.
    val title = cn.ifEmpty { titleOf(name) }
    return BagServer(id = name, name = title, countryCode = code, countryName = cn)
}

/** reason демона → BagConnectionError. */
fun reasonToError(reason: String, detail: String, conflict: String): BagConnectionError =
    when (reason) {
        "no_network" -> BagConnectionError.NoInternet
        "captive_portal" -> BagConnectionError.CaptivePortal
        "vpn_not_permitted" -> BagConnectionError.PermissionDenied
        "system_conflict" -> BagConnectionError.OtherVpnDetected(conflict.ifEmpty { detail })
        "no_subscription" -> BagConnectionError.SubscriptionUnavailable
        "pq_unavailable" -> BagConnectionError.PQUnavailable
        "nodes_blocked" -> BagConnectionError.NodesBlocked
        "auth_required" -> BagConnectionError.AuthenticationRequired
        "operator_balance" -> BagConnectionError.OperatorBalance
        "node_unreachable" -> BagConnectionError.ServerUnavailable
        "tunnel_failed" -> BagConnectionError.TunnelFailed
        else -> BagConnectionError.Internal(detail.ifEmpty { reason })
    }
