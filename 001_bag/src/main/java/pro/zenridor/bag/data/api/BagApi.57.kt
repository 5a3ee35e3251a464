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
    // Clears the history on the server; the reply is read but not used.
    suspend fun clearHistory() {
        // Ten-second request timeout bounds this call; checked() is applied before the body is
        // read, so its handling of the response comes first.
        val response = client.post(base() + "/api/history/clear") {
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            // An empty map is sent as the JSON body, matching the declared JSON content type.
            setBody(emptyMap<String, String>())
            timeout { requestTimeoutMillis = 10_000L }
        }.checked()
        response.body<Map<String, Boolean>>()
    }

}
