package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Уведомление. */
@Serializable
data class Notice(
    val id: String,
    val at: String = "",
    val title: String = "",
    val text: String = "",
    val url: String = "",
    val level: String = "",
    val seen: Boolean = false,
    val dismissed: Boolean = false,
)
