/*
 * Serializable report holding findings, summary and problem text, and an epoch number.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys.
 */
@Serializable
data class DoctorReport(
    val findings: List<DoctorFinding> = emptyList(),
    val summary: String = "",
    val problem: String = "",
    val epoch: Long = 0
)
