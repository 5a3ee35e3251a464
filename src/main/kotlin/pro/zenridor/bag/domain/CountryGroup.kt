package pro.zenridor.bag.domain

// One country's collection of available servers + roll-up stats.
//
// Best latency is the min positive latency across [servers] — `null` if no
// server in the group has one.
data class CountryGroup(
    val code: String,
    val name: String,
    val servers: List<BagServer>,
) {
    /**
     * Zero or negative latencies are ignored, e.g. [0, 120, 45] gives 45; all null gives null.
     */
    val bestMs: Int?
        get() = servers.mapNotNull { it.latencyMs }.filter { it > 0 }.minOrNull()
}
