package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /** POST /api/telemetry with { enabled }; the JSON reply is read and dropped. */
    suspend fun setTelemetry(enabled: Boolean) {
        // The reply is decoded only to force the body to be read; a non-object reply fails
        // deserialization and throws, so callers see malformed responses as errors.
        checked(client.post(base() + "/api/telemetry") {
            // The token is fetched per request, so a changed token applies without rebuilding the
            // client.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(TelemetryBody(enabled))
            // Overrides the client's default timeout for this call only, capping it at ten
            // seconds.
            timeout { requestTimeoutMillis = 10_000L }
        }).body<Map<String, JsonElement>>()
    }

}
