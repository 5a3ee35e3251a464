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

/**
 * Holds no state beyond the endpoint and shared client, so each call reads the token and base URL
 * fresh at request time.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /** Starts a device login session. */
    suspend fun startDeviceLogin(): DeviceLogin =
        client.post("${base()}/api/login-device/start") {
            // The token is fetched per call, so a token rotated in CoreEndpoint applies to the
            // next request.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Per-request timeout for this POST.
            timeout {
                // All three limits are 30 seconds, so a stalled login start fails within that
                // window.
                connectTimeoutMillis = 30_000L
                requestTimeoutMillis = 30_000L
                socketTimeoutMillis = 30_000L
            }
        }.checked().body()
}
