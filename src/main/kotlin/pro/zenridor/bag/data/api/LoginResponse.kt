/*
 * Decodes a login reply; any field absent from the JSON falls back to false or an empty string.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val ok:      Boolean = false,
    val warning: String  = "",
    val error:   String  = "",
)
