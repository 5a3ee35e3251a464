/*
 * Carries findings, summary, problem text and epoch as one serializable report.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent, giving empty values or zero.
 */
@Serializable
data class DoctorReport(
    val findings: List<DoctorFinding> = emptyList(),
    val summary: String = "",
    val problem: String = "",
    val epoch: Int = 0,
)
