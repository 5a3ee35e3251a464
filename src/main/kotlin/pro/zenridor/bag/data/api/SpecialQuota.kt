/*
 * Serializable byte quota; fields missing on decode fall back to zero, empty or false.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SpecialQuota(
    val usedBytes: Long = 0,
    val limitBytes: Long = 0,
    val resetsAt: String = "",
    val exhausted: Boolean = false,
)
