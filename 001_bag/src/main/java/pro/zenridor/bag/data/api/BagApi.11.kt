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
 * Client for the core's local HTTP API; each call reads the base address and token from the
 * endpoint at request time rather than caching them.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    // --- settings ---

    suspend fun updateSettings(u: SettingsUpdate): Settings =
        client.post("${base()}/api/settings") {
            // The token is read per request, so a restarted core with a new token is picked up.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(u)
            // Overrides the client default for this call only.
            timeout { requestTimeoutMillis = 10_000L }
        }.checked().body()
}
