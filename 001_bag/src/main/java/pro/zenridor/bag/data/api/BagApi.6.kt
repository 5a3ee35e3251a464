package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    // Asks the core to switch to the given name; the reply is read as a Status and discarded.
    suspend fun switchTo(name: String) {
        // The response passes through checked before its body is read as a Status.
        checked(
            client.post {
                url("${base()}/api/switch")
                header("X-Bag-Token", endpoint.token())
                contentType(ContentType.Application.Json)
                setBody(SwitchRequest(name))
                // The request timeout is set to 180,000 ms, three minutes, so a slow switch on the
                // core is still awaited instead of failing under the client's default timeout.
                timeout { requestTimeoutMillis = 180_000L }
            },
        ).body<Status>()
    }

}
