/*
 * Builds one HomeUi from nine values passed in a fixed order in an untyped array: tunnel state,
 * status, servers, perf flag, selection, name, rate pair, PQ flag and auto-connect flag. Each slot
 * is cast to its type, so a reordered array throws ClassCastException.
 */
package pro.zenridor.bag.presentation.home

import kotlinx.coroutines.flow.FlowCollector
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.BagConnectionError
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState

internal suspend fun FlowCollector<HomeUi>.homeCombineTransform(values: Array<Any?>) {
    val tunnel = values[0] as TunnelState
    val status = values[1] as Status?
    val servers = values[2] as List<BagServer>
    val showPerf = values[3] as Boolean
    val sel = values[4] as ServerSelection
    val name = values[5] as String?
    val rates = values[6] as Pair<*, *>
    // The PQ-unavailable flag and a tunnel Error carrying PQUnavailable both set pqUnavailable to
    // true.
    val pqUnavailableFlow = values[7] as Boolean
    val autoConnectFlow = values[8] as Boolean

    // Only a Server selection finds an entry, by exact name. It is null when no server has that
    // name.
    val activeServer = when (sel) {
        is ServerSelection.Server ->
            servers.firstOrNull { b -> b.name == sel.name }
        else -> null
    }
    emit(
        HomeUi(
            tunnel = tunnel,
            status = status,
            showPerf = showPerf,
            selection = sel,
            activeServer = activeServer,
            activeServerName = name,
            loggedIn = status?.loggedIn == true,
            up = (rates.first as Number).toDouble(),
            down = (rates.second as Number).toDouble(),
            pqUnavailable = pqUnavailableFlow ||
                (tunnel as? TunnelState.Error)?.error == BagConnectionError.PQUnavailable,
            autoConnectPaused = autoConnectFlow,
        ),
    )
}
