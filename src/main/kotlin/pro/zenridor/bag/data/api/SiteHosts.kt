/*
 * Serializable list of host strings; a missing field decodes as an empty list.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SiteHosts(
    val hosts: List<String> = emptyList(),
)
