package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Короткая карточка одного активного соединения. */
@Serializable
data class ActiveConn(
    val network: String = "",
    val host: String = "",
    val addr: String = "",
    val port: Int = 0,
    val route: String = "",
    val since: String = "",
    val up: Long = 0,
    val down: Long = 0,
)
