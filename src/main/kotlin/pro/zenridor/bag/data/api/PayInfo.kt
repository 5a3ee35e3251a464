package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Where to pay for a plan without the free plan's limit: {"enableUrl": "..."}. */
@Serializable
data class PayInfo(
    val enableUrl: String = "",
)
