/*
 * Pairs a host with IP strings; missing fields decode as empty values.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class IpOverride(
    val host: String = "",
    val ips: List<String> = emptyList(),
)
