package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(private val endpoint: CoreEndpoint, private val client: HttpClient) {

    suspend fun split(): Split {
        val timeoutMs = 10000L
        val response = client.get(base() + "/api/split") {
            // Every call is authorised with the token of the current core endpoint.
            header("X-Bag-Token", endpoint.token())
            // The 10000 ms limit covers the whole request and applies to this call only, whatever
            // timeout the client has by default.
            timeout { requestTimeoutMillis = timeoutMs }
        }
        // The response goes through checked() before the body is decoded as Split.
        return response.checked().body()
    }
}
