package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Клиент Ядра. Запросы идут на base() с токен-заголовком от endpoint.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient
) {
    // ── auth / state ─────────────────────────────────────────────────────────────
    // Вход по ключу; ошибка (неверный ключ) — в поле `warning`, пустое = вошли.
    // Долгий запрос: таймаут 60 секунд.
    // null — успешный вход, иначе текст ошибки от Ядра.
    suspend fun loginKey(key: String): String? {
        val response = client.post(base() + "/api/login") {
            // The token is fetched from the endpoint on each call rather than kept in this class.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(key))
            // This timeout applies only to this request and leaves the client's other calls on
            // their own limits.
            timeout { requestTimeoutMillis = 60_000L }
        }.checked()
        // Mapping an empty warning to null means callers never see an empty string, so any
        // non-null result is an error text from the Core.
        return response.body<LoginResponse>().warning.ifEmpty { null }
    }
}
