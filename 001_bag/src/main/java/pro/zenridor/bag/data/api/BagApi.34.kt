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

class BagApi(private val endpoint: CoreEndpoint, private val client: HttpClient) {

    /**
     * Sends Unit as the body, so the request carries no payload fields; the decoded
     * OverridesResponse is discarded and only a failed check surfaces to the caller.
     */
    suspend fun clearOverrides() {
        post<OverridesResponse, Unit>(
            path = "/api/overrides/clear", body = Unit,
            timeoutMs = 10_000L,
        )
    }

    /** Sends [body] as JSON with the core token header and decodes the checked response. */
    private suspend inline fun <reified T, reified B> post(
        path: String,
        body: B,
        timeoutMs: Long,
    ): T {
        val response = client.post(base() + path) {
            // Token is read on every request rather than cached, so a changed core token applies
            // to the next call.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(body)
            // Per-request timeout overrides the client default, so each call sets its own limit.
            timeout { requestTimeoutMillis = timeoutMs }
        }
        return checked(response).body()
    }

    companion object

}
