/*
 * Serializable URL with a fallback flag; both default when their keys are absent.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CabinetLink(
    val url: String = "",
    val fallback: Boolean = false,
)
