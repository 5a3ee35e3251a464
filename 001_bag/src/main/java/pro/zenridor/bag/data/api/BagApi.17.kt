package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.body
import io.ktor.http.encodeURLParameter
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    /** Bytes of the game's icon, or null when the server answers with a non-2xx status. */
    suspend fun gameIcon(id: String): ByteArray? {
        // The id is URL-encoded so characters such as "&", "=" or spaces cannot split or add query
        // parameters.
        val r = client.get("${base()}/api/games/icon?id=${id.encodeURLParameter()}") {
            header("X-Bag-Token", endpoint.token())
            // Caps the whole request at ten seconds for this call only.
            timeout { requestTimeoutMillis = 10_000 }
        }
        if (r.status.value !in 200..299) return null
        return r.body<ByteArray>()
    }

}
