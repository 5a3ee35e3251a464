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

    suspend fun doctor(): DoctorReport {
        val timeoutMs = 90_000L
        return client.get("${base()}/api/doctor") {
            // Every request carries the endpoint token in X-Bag-Token.
            header("X-Bag-Token", endpoint.token())
            // The 90-second request timeout applies only to this call and replaces the client
            // default, so a slow doctor run is not cut off early.
            timeout { requestTimeoutMillis = timeoutMs }
        }.checked().body<DoctorReport>()
    }
}
