package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    /** Active connections reported by the core, fetched with an authorised GET (10 s timeout). */
    suspend fun connections(): List<ActiveConn> {
        val timeoutMs = 10000L
        // The response passes through checked before its body is decoded.
        val response = checked(
            client.get(base() + "/api/connections") {
                // The token is read from the endpoint on every call, so a changed token applies to
                // the next request without rebuilding this class.
                header("X-Bag-Token", endpoint.token())
                // This limit covers only this request and bounds the whole call to 10000 ms.
                timeout { requestTimeoutMillis = timeoutMs }
            }
        )
        return response.body<ConnectionsResponse>().connections
    }
}
