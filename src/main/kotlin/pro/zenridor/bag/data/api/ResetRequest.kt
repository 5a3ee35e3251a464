/*
 * Reset request carrying one own flag, which decodes as false when the key is absent.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ResetRequest(
    val own: Boolean = false,
)
