/*
 * Holds one immutable set of tunnel options, with a default for every field so decoding can fill
 * any option missing from the input.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Modes are plain strings, not enums, so any text decodes without error.
 */
@Serializable
data class Tunnel(
    val dns: String = "cloudflare",
    val dnsCustom: String = "",
    val dnsBlock: Int = 0,
    val awgPort: Int = 0,
    val method: String = "",
    val pq: Boolean = false,
    val multihop: String = "never",
    val multihopEntry: String = "",
    val ipMode: String = "auto",
    val mux: Boolean = false,
    val dpi: String = "off",
    val fragPackets: String = "tlshello",
    val fragLength: String = "100-200",
    val fragInterval: String = "10-20",
    val noise: Boolean = false,
    val gameMode: Boolean = false,
    val routeApps: String = "",
)
