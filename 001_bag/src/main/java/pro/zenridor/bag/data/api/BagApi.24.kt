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

    // GET on the referral path with the token header and a 30 s timeout; the checked response body is decoded.
    suspend fun referral(): Referral = client.get("${base()}/api/referral") {
        // The token is read on every call, so a changed token applies to the next request without
        // rebuilding BagApi.
        header("X-Bag-Token", endpoint.token())
        // This limit covers only this request; 30_000 ms is 30 s.
        timeout { requestTimeoutMillis = 30_000 }
    }.checked().body()
}
