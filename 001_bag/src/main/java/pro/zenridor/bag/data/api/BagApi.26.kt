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
     * Fetches the support code from the server, sending the session token
     * and using a 30 second timeout.
     */
    suspend fun supportCode(): SupportCode =
        checked(client.get("${base()}/api/support/code") {
            // The token is read on every call rather than cached, so each request carries whatever
            // endpoint.token() returns at that moment.
            header("X-Bag-Token", endpoint.token())
            // This limit covers only this request and replaces the client default.
            timeout { requestTimeoutMillis = 30_000L }
        }).body()
}
