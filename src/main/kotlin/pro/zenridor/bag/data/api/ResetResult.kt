/*
 * Serializable reset reply; ok reads false unless the payload sets it true.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ResetResult(val ok: Boolean = false)
