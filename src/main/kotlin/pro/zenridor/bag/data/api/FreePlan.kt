/*
 * Holds free-plan status, byte quota and usage, reset time, reason and trial offer.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent.
 */
@Serializable
data class FreePlan(
    val available: Boolean = false,
    val active: Boolean = false,
    val limitBytes: Long = 0,
    val usedBytes: Long = 0,
    val resetsAt: String = "",
    val reason: String = "",
    val trialAvailable: Boolean = false,
    val trialDays: Int = 0,
)
