/*
 * Account devices plus a limit; missing keys decode as an empty list and zero.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DevicesResponse(
    val devices: List<AccountDevice> = emptyList(),
    val limit: Int = 0,
)
