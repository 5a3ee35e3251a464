/*
 * Serializable support code with its expiresIn value; absent fields decode to an empty code and
 * zero.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SupportCode(
    val code: String = "",
    val expiresIn: Int = 0
)
