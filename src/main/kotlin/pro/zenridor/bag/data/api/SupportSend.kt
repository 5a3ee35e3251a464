/*
 * Serializable record of text and a client id; both fields are required when decoding.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SupportSend(val text: String, val clientId: String)
