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
    /**
     * Passing refresh=true adds the query "?refresh=1"; the default sends a bare "/api/profiles".
     */
    suspend fun profiles(refresh: Boolean = false): List<Profile> {
        val path = "/api/profiles" + if (refresh) "?refresh=1" else ""
        return checked(client.get("${base()}$path") {
            header("X-Bag-Token", endpoint.token())
            // The per-request timeout is 40 seconds, overriding the client default for this call
            // only.
            timeout { requestTimeoutMillis = 40_000 }
        }).body<ProfilesResponse>().profiles
    }
}
