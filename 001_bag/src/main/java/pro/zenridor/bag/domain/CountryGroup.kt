/*
 * Groups servers under a country code and name, reporting their lowest latency.
 */
package pro.zenridor.bag.domain

data class CountryGroup(
    val code: String,
    val name: String,
    val servers: List<BagServer>,
) {
    /**
     * Null or non-positive latencies are skipped; null when none remain.
     */
    val bestMs: Int? get() = servers.mapNotNull { it.latencyMs?.takeIf { ms -> ms > 0 } }.minOrNull()
}
