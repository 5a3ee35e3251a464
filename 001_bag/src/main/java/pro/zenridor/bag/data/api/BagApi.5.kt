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

    /** Ends the current session on the backend; the returned [Status] is read but not used. */
    suspend fun disconnect() {
        val response =
            client.post(base() + "/api/disconnect") {
                // The token is read from the endpoint on every call.
                header("X-Bag-Token", endpoint.token())
                contentType(ContentType.Application.Json)
                setBody(Unit)
                // Caps this call at 10 seconds whatever the client's default timeout is, so a
                // stalled backend cannot hold up the disconnect indefinitely.
                timeout { requestTimeoutMillis = 10_000L }
            }
        // The body is still decoded as Status, so a reply of another shape makes this call throw.
        response.checked().body<Status>()
    }

}
