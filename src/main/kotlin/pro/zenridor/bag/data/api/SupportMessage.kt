/*
 * Serializable support message record; every field falls back to an empty string when absent from
 * input.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SupportMessage(
    val id: String = "",
    val from: String = "",
    val text: String = "",
    val at: String = "",
)
