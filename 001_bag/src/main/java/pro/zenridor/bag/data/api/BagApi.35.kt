package pro.zenridor.bag.data.api

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import pro.zenridor.bag.tunnel.CoreEndpoint

// Devices lookup of the API client: it builds the authenticated GET request for
// the device list, runs it with a timeout, checks the response and reads the body.
// It relies on these members declared elsewhere in the class:
//   private suspend fun base(): String
//   private suspend fun HttpResponse.checked(): HttpResponse
//   companion object
@StabilityInferred(parameters = 0)
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /**
     * Non-success responses pass through checked() before the body is read.
     */
    suspend fun devices(): DevicesResponse =
        client.get("${base()}/api/devices") {
            // The token is read fresh on every call, so a changed endpoint token applies to the
            // next request without rebuilding the client.
            header("X-Bag-Token", endpoint.token())
            // Requests time out after 30 seconds for this call only.
            timeout { requestTimeoutMillis = 30_000 }
        }.checked().body()
}
