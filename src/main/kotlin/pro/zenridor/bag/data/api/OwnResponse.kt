package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Response with the user's own servers.
 */
@Serializable
data class OwnResponse(
    val servers: List<OwnServer> = emptyList(),
)
