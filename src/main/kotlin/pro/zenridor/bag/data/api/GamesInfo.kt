/*
 * A serializable record of game settings and lists, including a catalog of GameInfo entries, with
 * no logic of its own.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key yields false, empty, or true
 * for auto, not an error.
 */
@Serializable
data class GamesInfo(
    val enabled: Boolean = false,
    val auto: Boolean = true,
    val selected: List<String> = emptyList(),
    val running: List<String> = emptyList(),
    val catalog: List<GameInfo> = emptyList(),
    val countries: List<String> = emptyList(),
    val node: String = "",
    val nodeCountry: String = "",
    val near: Boolean = false,
    val available: List<String> = emptyList(),
    val installed: List<String> = emptyList(),
    val icons: List<String> = emptyList(),
)
