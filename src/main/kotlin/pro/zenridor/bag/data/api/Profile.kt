/*
 * Describes one profile record for kotlinx.serialization; only name is required, and absent fields
 * take their defaults when decoded.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Backticks let private serve as a property name; ttfbMs defaults to null rather than zero.
 */
@Serializable
data class Profile(
    val name: String,
    val protocol: String = "",
    val transport: String = "",
    val address: String = "",
    val port: Int = 0,
    val masked: Boolean = false,
    val own: Boolean = false,
    val `private`: Boolean = false,
    val ttfbMs: Int? = null,
)
