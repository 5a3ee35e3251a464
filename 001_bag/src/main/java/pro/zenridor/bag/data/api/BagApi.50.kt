package pro.zenridor.bag.data.api

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

@StabilityInferred(parameters = 0)
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient = buildApiClient()
) {
    // Sends an authenticated JSON POST to the API and decodes the checked response.
    private suspend inline fun <reified B, reified T> post(path: String, body: B, timeoutMs: Long = 10_000): T {
        // URL is base() plus path, so path must begin with "/" as the callers' paths do.
        val resp: HttpResponse = client.post(base() + path) {
            // The token is read on every call, not cached, so each request carries the endpoint's
            // current token.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(body)
            // Per-request timeout; requires the client to have the HttpTimeout plugin installed.
            timeout { requestTimeoutMillis = timeoutMs }
        }
        return checked(resp).body()
    }

    /**
     * Unit is sent as the body, so the content depends on how the client serializes Unit.
     */
    suspend fun resetPolicy(): PolicyInfo =
        post("/api/policy/reset", Unit)

}
