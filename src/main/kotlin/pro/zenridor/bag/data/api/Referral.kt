/*
 * Referral data for kotlinx.serialization; every field has a default, so missing keys decode as
 * empty strings, zeros or a null qr.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Referral(
    val url: String = "",
    val code: String = "",
    val invited: Int = 0,
    val activated: Int = 0,
    val reward: String = "",
    val terms: String = "",
    val qr: QrMatrix? = null,
)
