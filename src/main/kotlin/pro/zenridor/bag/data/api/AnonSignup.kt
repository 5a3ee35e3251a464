/*
 * Serializable payload holding one string field, words, which defaults to empty.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AnonSignup(
    val words: String = "",
)
