/*
 * Serializable response holding profiles; a missing profiles field decodes to an empty list.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfilesResponse(
    val profiles: List<Profile> = emptyList(),
)
