package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Ответ со списком активных подключений { connections: [ {...} ] }, поле опционально. */
@Serializable
data class ConnectionsResponse(val connections: List<ActiveConn> = emptyList())
