/*
 * Decodes a logs reply; lines stays null when the JSON omits it, rather than an empty list.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LogsResponse(val lines: List<String>? = null)
