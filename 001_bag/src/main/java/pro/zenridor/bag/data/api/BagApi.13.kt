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
 * Calls the core's HTTP API through the endpoint's base address; every request carries the
 * endpoint token in the X-Bag-Token header.
 */
class BagApi(private val endpoint: CoreEndpoint, private val client: HttpClient) {

    /**
     * Returns the Split as decoded from the response body.
     */
    suspend fun setSplit(s: Split): Split {
        val timeoutMs = 10_000L
        return client.post("${base()}/api/split") {
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(s)
            // The 10-second limit covers the whole request, so a stalled core fails this call
            // instead of hanging it.
            timeout { requestTimeoutMillis = timeoutMs }
        }.checked().body()
    }
}
