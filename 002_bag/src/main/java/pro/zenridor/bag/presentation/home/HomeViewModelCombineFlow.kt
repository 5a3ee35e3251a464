/*
 * Merges nine source flows into one stream of HomeUi values. Whenever any source emits, combine
 * passes the latest value of every flow as an array, and each slot is cast by position and mapped
 * into a HomeUi. Nothing is emitted until every flow has emitted at least once. The array must be
 * built in the order the indices expect, or collection fails with a ClassCastException.
 */
package pro.zenridor.bag.presentation.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.BagConnectionError
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState

class HomeViewModelCombineFlow(
    private val flows: Array<Flow<@JvmSuppressWildcards Any?>>,
) : Flow<HomeUi> {
    override suspend fun collect(collector: FlowCollector<HomeUi>) {
        collector.emitAll(combine(*flows) {
            // Positions run from 0 (tunnel state) to 8 (update flag). Only indices 1 and 5 accept
            // null, so a null at any other position throws on its cast.
            val s = it[0] as TunnelState
            val bl = it[1] as Status?
            val servers = it[2] as List<BagServer>
            val health = it[3] as Boolean
            val sel = it[4] as ServerSelection
            val logs = it[5] as String?
            val pm = it[6] as Pair<Double, Double>
            val pq = it[7] as Boolean
            val upd = it[8] as Boolean

            // A null Status gives loggedIn false. pqUnavailable is true when the flag flow says so
            // or when the tunnel is an Error carrying PQUnavailable; for example, a false flag
            // with that error still yields true.
            HomeUi(
                tunnelState = s,
                baglace = bl,
                healthOk = health,
                selection = sel,
                selectedServer = when (sel) {
                    is ServerSelection.Server -> servers.firstOrNull { x -> x.name == sel.name }
                    is ServerSelection.Country -> {
                        // Build a country-level entry from the first server
                        // in the chosen country; null if there is none.
                        servers.firstOrNull { x -> x.countryCode == sel.code }
                            ?.let { x -> BagServer(
                                name = "country:${sel.code}",
                                country = x.country,
                                countryCode = sel.code,
                                displayName = x.country,
                            ) }
                    }
                    else -> null
                },
                log = logs,
                loggedIn = bl?.loggedIn == true,
                upSpeedBps = pm.first,
                downSpeedBps = pm.second,
                pqUnavailable = pq || (s as? TunnelState.Error)?.error == BagConnectionError.PQUnavailable,
                updateAvailable = upd,
            )
        })
    }
}
