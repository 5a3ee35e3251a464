package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /** POST /api/connect — таймаут 180 с. Без имени узла сервер выбирает самый быстрый. */
    suspend fun connect(name: String?, killSwitch: Boolean? = null) {
        client.post {
            url("${base()}/api/connect")
            // The token is read again on every call rather than stored here.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            // A null name goes out as an empty string with the flag true; a non-null name, even an
            // empty one, sends the flag false.
            setBody(ConnectRequest(name ?: "", name == null, killSwitch))
            // Applies to this request only, so other calls keep the client's own timeout.
            timeout { requestTimeoutMillis = CONNECT_TIMEOUT_MS }
        }.checked().body<Status>()
    }

    companion object {
        /**
         * 180_000 ms is 180 s.
         */
        private const val CONNECT_TIMEOUT_MS = 180_000L
    }
}
