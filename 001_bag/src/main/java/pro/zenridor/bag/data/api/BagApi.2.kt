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
 * Typed view over the Bag HTTP API. Every authenticated request carries
 * the token from the core [endpoint], fetched anew for each call.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    suspend fun status(): Status = get("/api/status")

    /**
     * Inline with reified T and B so the request body and response keep their full generic types
     * for serialization; the default timeout is ten seconds per request.
     */
    private suspend inline fun <reified T, reified B> post(path: String, body: B, timeoutMs: Long = 10_000): T {
        val response = client.post(base() + path) {
            // The token is read from the endpoint on every call, never cached here.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(body)
            timeout { requestTimeoutMillis = timeoutMs }
        }
        // The status check runs before decoding, so the body is parsed only after checked()
        // accepts the response.
        return response.checked().body()
    }

}
