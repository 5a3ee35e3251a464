package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

// ─── Own servers ──────────────────────────────────────────────────────────────

@Serializable
data class OwnServer(
    val nodeId: Int = 0,
    val name: String = "",
    val country: String = "",
    val host: String = "",
    val protocols: List<String> = emptyList(),
    val state: String = "",
    val pinned: Boolean = false,
    val socks: OwnSocks? = null,
)
