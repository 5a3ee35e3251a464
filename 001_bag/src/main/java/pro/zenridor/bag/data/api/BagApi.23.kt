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

    /** Revokes the current token on the panel. */
    suspend fun logout() {
        client.post("${base()}/api/logout") {
            // The panel identifies the token to revoke from this header, so it must be the current
            // one.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Overrides the client's request timeout for this call only, allowing up to 40 seconds
            // before failing.
            timeout { requestTimeoutMillis = 40000L }
        }.checked().body<Map<String, Boolean>>()
    }

}
