package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    // POSTs the games update as JSON with the token header, checks the response and decodes the games info.
    suspend fun updateGames(u: GamesUpdate): GamesInfo =
        client.post(base() + "/api/games") {
            // The token is re-read from the endpoint on every call, so a token that changes
            // between calls is picked up without rebuilding this client.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(u)
            // The 10 second limit applies only to this request.
            timeout { requestTimeoutMillis = 10_000L }
        }.checked().body()

}
