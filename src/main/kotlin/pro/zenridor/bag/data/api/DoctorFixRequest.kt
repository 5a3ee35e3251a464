/*
 * Serializable request body pairing an action name with an epoch value.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DoctorFixRequest(
    val action: String,
    val epoch: Long,
)
