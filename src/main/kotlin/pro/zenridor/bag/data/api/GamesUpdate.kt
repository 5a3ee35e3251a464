/*
 * Serializable payload of three nullable fields, each defaulting to null when omitted.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GamesUpdate(
    val enabled: Boolean? = null,
    val auto: Boolean? = null,
    val selected: List<String>? = null,
)
