/*
 * Serializable pair of stage and action strings; both are required when decoding.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class NudgeBody(
    val stage: String,
    val action: String,
)
