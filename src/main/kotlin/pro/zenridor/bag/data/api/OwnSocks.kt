package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

// SOCKS5 access to an own server, shown on the own-server screen.
@Serializable
data class OwnSocks(
    val host: String = "",
    val port: Int = 0,
    val user: String = "",
    val password: String = "",
)
