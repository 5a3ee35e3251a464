package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.call.body
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /**
     * Fetch [url] and return its body bytes. null on any failure or on a
     * non-2xx status. 10s timeout. No token is sent with this request.
     */
    suspend fun fetchBytes(url: String): ByteArray? {
        return try {
            val resp = client.get(url) {
                timeout { requestTimeoutMillis = 10_000L }
            }
            if (!resp.status.isSuccess()) null else resp.body<ByteArray>()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Unlike fetchBytes, exceptions here, including timeouts, reach the caller; only a non-2xx
     * status maps to null.
     */
    suspend fun appIcon(id: String): ByteArray? {
        // The id is URL-encoded so characters like & or = cannot add or split query parameters.
        val url = base() + "/api/apps/icon?id=" + id.encodeURLParameter()
        val resp = client.get(url) {
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = 10_000L }
        }
        if (!resp.status.isSuccess()) return null
        return resp.body<ByteArray>()
    }

}
