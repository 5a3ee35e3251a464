/*
 * Describes one subscription as an immutable, serializable value holding display text, avatar,
 * expiry and used and total counts.
 */
package pro.zenridor.bag.data.api

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
@Immutable
data class Subscription(
    val title: String = "",
    val announce: String = "",
    val name: String = "",
    val id: String = "",
    val avatar: String = "",
    val avatarEmoji: String = "",
    val expire: String = "",
    val used: Long = 0,
    val total: Long = 0,
    val updated: String = ""
)
