/*
 * Device login poll result; every field has a default, so missing keys decode as false or empty.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceLoginPoll(
    val pending: Boolean = false,
    val loggedIn: Boolean = false,
    val warning: String = "",
    val error: String = "",
)
