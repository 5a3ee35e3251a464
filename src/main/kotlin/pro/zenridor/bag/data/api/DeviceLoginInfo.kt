package pro.zenridor.bag.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Info about a device asking to sign in. */
@Serializable
data class DeviceLoginInfo(
    @SerialName("device_name") val deviceName: String = "",
    @SerialName("device_type") val deviceType: String = "",
    val country: String = "",
)
