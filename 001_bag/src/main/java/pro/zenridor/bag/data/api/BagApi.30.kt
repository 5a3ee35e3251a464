package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(private val endpoint: CoreEndpoint, private val client: HttpClient) {

    suspend fun freePlan(): FreePlan {
        val response = client.get(base() + "/api/free") {
            // The token is read from the endpoint on every call, so each request carries whatever
            // token the endpoint holds at that moment.
            header("X-Bag-Token", endpoint.token())
            // This request fails once 30 seconds pass without completing.
            timeout { requestTimeoutMillis = 30_000L }
        }
        return response.checked().body()
    }
}
