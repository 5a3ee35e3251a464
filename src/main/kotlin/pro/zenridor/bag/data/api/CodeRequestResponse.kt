package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Ответ сервера на запрос кода. error != "" — запрос отклонён. */
@Serializable
data class CodeRequestResponse(val retryAfter: Int = 0, val error: String = "")
