package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Start of a device sign-in: code, URL, timing and an optional QR matrix.
 */
@Serializable
data class DeviceLogin(
    val code: String = "",
    val url: String = "",
    val expiresIn: Int = 600,
    val interval: Int = 5,
    val qr: QrMatrix? = null,
)
