/*
 * Serializable support chat state: its messages and whether an agent is typing, defaulting to
 * empty and false.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SupportChat(
    val messages: List<SupportMessage> = emptyList(),
    val agentTyping: Boolean = false
)
