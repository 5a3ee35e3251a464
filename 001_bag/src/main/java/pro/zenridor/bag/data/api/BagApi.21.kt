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

    /** Requests the cabinet link, passing [to] as the `to` query value. */
    suspend fun cabinetLink(to: String = "tariffs"): CabinetLink =
        client.get(base() + "/api/cabinet-link?to=" + to) {
            // Token comes from the endpoint on every call rather than being cached here, so each
            // request carries whatever token the endpoint currently holds.
            header("X-Bag-Token", endpoint.token())
            // Caps the whole request at 20 seconds.
            timeout { requestTimeoutMillis = 20_000 }
        }.checked().body()

}
