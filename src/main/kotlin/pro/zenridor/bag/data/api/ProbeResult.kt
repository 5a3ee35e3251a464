/*
 * Serializable probe measurement whose omitted numeric fields decode as 0; shownMs() picks the
 * single millisecond figure to show.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProbeResult(
    val name: String,
    val ttfb: Int = 0,
    val status: Int = 0,
    val error: String = "",
    // rtt>0 перекрывает ttfb в shownMs(). 0 — fallback к ttfb.
    val rtt: Int = 0,
    val jitter: Int = 0,
) {
    fun shownMs(): Int = when {
        // A non-empty error takes precedence, so error "x" with rtt 40 gives 0.
        error.isNotEmpty() -> 0
        rtt > 0 -> rtt
        else -> ttfb
    }
}
