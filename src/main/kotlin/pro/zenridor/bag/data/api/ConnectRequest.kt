package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Тело запроса на подключение; все поля опциональны. */
@Serializable
data class ConnectRequest(
    val name: String = "",
    val auto: Boolean = false,
    val killSwitch: Boolean? = null,
)
