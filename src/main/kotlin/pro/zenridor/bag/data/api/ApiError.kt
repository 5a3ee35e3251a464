package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Тело ошибки API: {"error":"...","reason":"...","revoked":false}. */
@Serializable
data class ApiError(val error: String = "", val reason: String = "", val revoked: Boolean = false)
