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
    /**
     * Posts the given notice ids to the server with the access token, so they are
     * marked as seen, and checks the reply.
     */
    suspend fun markNoticesSeen(ids: List<String>) {
        client.post("${base()}/api/notices/seen") {
            // The token is read from the endpoint on each call, so every request carries the
            // endpoint's current token value.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(mapOf("ids" to ids))
            // The request is abandoned after 10000 ms, which is 10 seconds.
            timeout { requestTimeoutMillis = 10000L }
        }.checked().body<Map<String, Boolean>>()
    }
}
