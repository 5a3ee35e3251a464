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
    /** Загружает серверы, принадлежащие текущему аккаунту. Таймаут 10 с. */
    suspend fun ownServers(): List<OwnServer> {
        val response = checked(client.get(base() + "/api/own") {
            // The token is fetched on every call, so each request carries its current value.
            header("X-Bag-Token", endpoint.token())
            // This per-request limit applies only if the client has the HttpTimeout plugin
            // installed.
            timeout { requestTimeoutMillis = 10000L }
        })
        // Only the servers list is returned; other fields of OwnResponse are dropped.
        return response.body<OwnResponse>().servers
    }
}
