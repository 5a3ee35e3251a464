package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Holds no URL or token of its own; both are read from endpoint on every call.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    // --- Игровой примитив ---

    /**
     * GET /api/games → GamesInfo.
     * refresh=true добавляет ?refresh=1 и длинный таймаут 30 с (иначе 10 с).
     */
    suspend fun games(refresh: Boolean = false): GamesInfo =
        client.get {
            // The query string is appended after base(), so base() must not end with a slash or
            // query.
            url(base() + if (refresh) "/api/games?refresh=1" else "/api/games")
            // The token is fetched per request, so a token that changes is picked up without
            // rebuilding BagApi.
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = if (refresh) 30_000L else 10_000L }
        }.checked().body()

}
