/*
 * Groups one site's visits; count, bytes and routes are recomputed from visits on every read.
 */
package pro.zenridor.bag.presentation.logs

import pro.zenridor.bag.data.api.Visit

internal data class SiteGroup(val site: String, val visits: List<Visit>) {
    val count: Int get() = visits.sumOf { it.count }
    val bytes: Long get() = visits.sumOf { it.up + it.down }
    val routes: List<String> get() = visits.map { it.route }.distinct()
}
