/*
 * Serializable LAN proxy settings; every field has a default, so partially filled input still
 * decodes.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LanProxy(
    val enabled: Boolean = false,
    val port: Int = 10809,
    val user: String = "",
    val pass: String = "",
)
