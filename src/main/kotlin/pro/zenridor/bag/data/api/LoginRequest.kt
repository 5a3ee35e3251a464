/*
 * Serializable login payload carrying key, email and password; any absent field falls back to its
 * default.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable data class LoginRequest(
    val key: String = "",
    val email: String = "",
    val password: String = "",
)
