package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Calls go through the given endpoint and client.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    // ---------- catalogue ----------

    suspend fun apps(refresh: Boolean = false): AppsResponse {
        // Query string is only added when refreshing, so a normal call requests the bare path.
        val q = if (refresh) "?refresh=1" else ""
        return get("/api/apps$q")
    }
}
