package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /**
     * Asks the server to install an update. The request uses a 60 s timeout;
     * the JSON reply is read and discarded.
     */
    suspend fun installUpdate() {
        val response = client.post(base() + "/api/update/install") {
            // Each request carries the endpoint's token in the X-Bag-Token header.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Sets the request timeout for this call only, overriding the client default.
            timeout { requestTimeoutMillis = 60_000L }
        }
        // The reply is decoded as a JsonObject only after checked(response), so a body that is not
        // a JSON object makes the call throw.
        checked(response).body<JsonObject>()
    }
}
