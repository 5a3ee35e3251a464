/*
 * Serializable pair of email and code strings; both are required, having no defaults.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CodeVerify(val email: String, val code: String)
