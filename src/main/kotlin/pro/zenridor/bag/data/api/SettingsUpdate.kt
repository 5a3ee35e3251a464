/*
 * Holds a serializable partial settings change; every field is nullable and defaults to null, so a
 * caller can fill in only the fields it changes.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SettingsUpdate(
    val autoConnect: Boolean? = null,
    val killSwitch: Boolean? = null,
    val lanAllowed: Boolean? = null,
    val lanProxy: LanProxy? = null,
    val hideNotification: Boolean? = null,
    val tunnel: Tunnel? = null,
)
