package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Holds no state of its own; every call reads the address and token from the shared endpoint, so
 * they are never cached here.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    // Asks the server to probe its endpoints and maps each result name to its displayed latency.
    suspend fun probe(): Map<String, Int?> = checked(client.get("${base()}/api/probe") {
        // The token is fetched on each request rather than stored.
        header("X-Bag-Token", endpoint.token())
        // Long timeout for the probe request.
        timeout { requestTimeoutMillis = 240_000L }
    }).body<ProbeResponse>().results.associate { it.name to it.shownMs() }
}
