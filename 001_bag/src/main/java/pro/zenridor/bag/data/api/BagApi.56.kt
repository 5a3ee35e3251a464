package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import pro.zenridor.bag.tunnel.CoreEndpoint

/** Talks to the BAG server API. */
class BagApi {
    private val endpoint = CoreEndpoint()
    private val client = HttpClient {
        // Without the HttpTimeout plugin, the per-request timeout block below is rejected by Ktor.
        install(HttpTimeout)
    }

    /** Visit history from the server. */
    suspend fun history(): List<Visit> =
        client.get(base() + "/api/history") {
            // The token is read on every call, so each request carries whatever CoreEndpoint
            // returns at that moment.
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = 10_000 }
        }.let { checked(it) }.body<HistoryResponse>().visits

    companion object
}
