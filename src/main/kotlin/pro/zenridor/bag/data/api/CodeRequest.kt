/*
 * Serializable holder of one required email string, encoded under the key email.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CodeRequest(val email: String)
