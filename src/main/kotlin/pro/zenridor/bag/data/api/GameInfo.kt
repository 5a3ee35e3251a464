package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** A game entry. Only [id] and [name] are required when deserialised; the rest fall back to defaults. */
@Serializable
data class GameInfo(
    val id: String,
    val name: String,
    val countries: List<String> = emptyList(),
    val direct: Boolean = false,
    val p2p: Boolean = false,
    val other: Boolean = false,
    val note: String = "",
)
