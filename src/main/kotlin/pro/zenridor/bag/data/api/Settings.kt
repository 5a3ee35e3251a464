/*
 * Serializable settings record whose fields all have defaults, so decoding fills absent keys;
 * among the flags, only killSwitch defaults to true.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val autoConnect: Boolean = false,
    val killSwitch: Boolean = true,
    val lanAllowed: Boolean = false,
    val lanProxy: LanProxy = LanProxy(),
    val hideNotification: Boolean = false,
    val tunnel: Tunnel = Tunnel(),
)
