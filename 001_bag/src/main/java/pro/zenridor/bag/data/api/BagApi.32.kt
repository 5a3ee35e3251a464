package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /** GET /api/overrides: the IP overrides, sent with the core token and a 10 s timeout. */
    suspend fun overrides(): List<IpOverride> =
        checked(
            client.get("${base()}/api/overrides") {
                // The core token is re-read from the endpoint on every call rather than stored, so
                // each request carries whatever token the endpoint holds at that moment.
                header("X-Bag-Token", endpoint.token())
                // This bounds only this request.
                timeout { requestTimeoutMillis = 10_000 }
            },
        ).body<OverridesResponse>().overrides

}
