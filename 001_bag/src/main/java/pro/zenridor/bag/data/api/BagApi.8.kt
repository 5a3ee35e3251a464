package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient
) {
    // Posts to the update endpoint with the access token and reads the JSON reply.
    suspend fun downloadUpdate() {
        val res = client.post(base() + "/api/update/download") {
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Caps the whole call at 10 seconds (10_000 ms), however long the update itself takes.
            timeout { requestTimeoutMillis = 10_000 }
        }.checked()
        // The parsed object is discarded, so this line only makes the call throw when the reply is
        // not a JSON object.
        res.body<JsonObject>()
    }
}
