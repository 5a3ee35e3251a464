/*
 * Serializable holder for probe results; a missing results field decodes as an empty list.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProbeResponse(
    val results: List<ProbeResult> = emptyList(),
)
