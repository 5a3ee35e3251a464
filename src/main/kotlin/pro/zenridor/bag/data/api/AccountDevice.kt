/*
 * Holds one device record decoded by kotlinx.serialization, where absent JSON keys fall back to
 * the declared defaults.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key last_seen maps to lastSeen, while the other keys match the property names.
 */
@Serializable
data class AccountDevice(
    val hwid: String = "",
    val name: String = "",
    val type: String = "",
    @SerialName("last_seen") val lastSeen: String = "",
    val current: Boolean = false
)
