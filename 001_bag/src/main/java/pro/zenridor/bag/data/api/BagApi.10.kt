package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /**
     * Настройки core-сервиса (GET /api/settings, заголовок X-Bag-Token).
     */
    suspend fun settings(): Settings {
        val response = client.get("${base()}$PATH_SETTINGS") {
            // The token is read from the endpoint on every call rather than stored when the class
            // is built.
            header(HEADER_TOKEN, endpoint.token())
            // This per-request timeout needs the HttpTimeout plugin installed on the client, and
            // it caps the whole call at 10 seconds.
            timeout { requestTimeoutMillis = REQUEST_TIMEOUT_MS }
        }.checked()
        // The body is decoded only after checked() has accepted the response.
        return response.body()
    }

    companion object {
        private const val HEADER_TOKEN = "X-Bag-Token"
        private const val PATH_SETTINGS = "/api/settings"
        private const val REQUEST_TIMEOUT_MS = 10_000L
    }
}
