package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Wraps one core endpoint and HTTP client, exposing typed suspend calls to its API.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    /** GET /api/policy with the token header and a 10 s timeout. */
    suspend fun policy(): PolicyInfo = get("/api/policy", timeoutMs = 10_000)

    companion object
}
