package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** {"notices": [...]}. */
@Serializable
data class NoticesResponse(
    val notices: List<Notice> = emptyList(),
)
