package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Политика маршрутизации: [domains], [cidrs], [apps] и пользовательский список [userSet].
 */
@Serializable
data class PolicyInfo(
    val version: Int = 0,
    val note: String = "",
    val at: String = "",
    val domains: List<String> = emptyList(),
    val cidrs: List<String> = emptyList(),
    val apps: List<String> = emptyList(),
    val userSet: List<String> = emptyList(),
)
