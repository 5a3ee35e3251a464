/*
 * Serializable holder of visits; a missing visits field decodes to an empty list.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(
    val visits: List<Visit> = emptyList(),
)
