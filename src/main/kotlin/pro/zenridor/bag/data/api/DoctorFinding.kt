/*
 * Serializable check result; optional text fields default to empty.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DoctorFinding(
    val name: String,
    val ok: Boolean,
    val detail: String = "",
    val fix: String = "",
    /** remediation-action id; empty = not auto-fixable */
    val action: String = "",
) {
    /**
     * Passing findings are never fixable, even with an action.
     */
    val fixable get() = !ok && action.isNotEmpty()
}
