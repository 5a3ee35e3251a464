package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import pro.zenridor.bag.tunnel.CoreEndpoint

/** HTTP-клиент к API. */
class BagApi(private val endpoint: CoreEndpoint, private val client: HttpClient) {

    suspend fun siteHosts(): List<String> =
        client.get(base() + SITE_HOSTS_PATH) {
            // The token is read again on every call, so a new token from the endpoint takes effect
            // without rebuilding this client.
            header("X-Bag-Token", endpoint.token())
            // Limits the whole request to TIMEOUT_MS, 10 s, for this call only, whatever timeout
            // the client has by default.
            timeout { requestTimeoutMillis = TIMEOUT_MS }
        }.checked().body<SiteHosts>().hosts

    companion object {
        private const val SITE_HOSTS_PATH = "/api/site-hosts"
        /** Таймаут запроса, мс. */
        const val TIMEOUT_MS = 10_000L
    }
}
