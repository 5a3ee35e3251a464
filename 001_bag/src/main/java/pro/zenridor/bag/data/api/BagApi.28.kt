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

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    // ---------- чат поддержки (in-app) ----------

    /** Отправить сообщение клиента; возвращает обновлённый чат. */
    suspend fun sendSupport(text: String, clientId: String): SupportChat =
        client.post("${base()}/api/support/messages") {
            // The token is read from the endpoint on every call, so a changed token takes effect
            // on the next message.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(SupportSend(text = text, clientId = clientId))
            // таймаут запроса — 100 секунд
            timeout {
                // This override applies only to this request and needs the HttpTimeout plugin
                // installed on the client. Both limits are set so that neither the whole call nor
                // a silent socket aborts earlier.
                requestTimeoutMillis = 100_000
                socketTimeoutMillis = 100_000
            }
        }.checked().body()
}
