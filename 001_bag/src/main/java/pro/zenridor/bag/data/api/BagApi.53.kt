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
    private val client: HttpClient
) {
    /**
     * Sends a single "Fix it" [action] to the doctor endpoint. This call uses a long timeout.
     */
    suspend fun doctorFix(action: String, epoch: Long): DoctorFixResult =
        post("/api/doctor/fix", DoctorFixRequest(action, epoch), 180_000L)

    private suspend inline fun <reified B, reified R> post(path: String, body: B, timeoutMs: Long): R {
        val r = client.post(base() + path) {
            // The token is read on every call rather than kept, so each request carries whatever
            // endpoint.token() returns at that moment.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(body)
            timeout {
                // Both timeouts get 15_000 ms on top of the caller's budget, so doctorFix's
                // 180_000 becomes 195_000 ms. That gives the server's own limit room to fail first
                // and still send a reply.
                requestTimeoutMillis = timeoutMs + 15_000
                socketTimeoutMillis = timeoutMs + 15_000
            }
        }
        // The response passes through checked before it is decoded into R.
        return checked(r).body()
    }
}
