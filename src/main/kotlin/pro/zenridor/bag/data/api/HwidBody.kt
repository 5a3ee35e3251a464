/*
 * Wraps one hwid string so kotlinx.serialization can encode or decode it.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HwidBody(val hwid: String)
