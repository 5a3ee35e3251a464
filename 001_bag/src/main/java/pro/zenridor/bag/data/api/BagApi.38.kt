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
 * Each request reads the token from endpoint at call time, so a token changed after construction
 * is sent on the next call.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    /** Polls the server for the state of a device-login code. */
    suspend fun pollDeviceLogin(code: String): DeviceLoginPoll =
        checked(client.post("${base()}/api/login-device/poll") {
            // The 30-second request timeout applies only to this poll, not to other calls made
            // through the shared client.
            header("X-Bag-Token", endpoint.token()); contentType(ContentType.Application.Json); setBody(CodeBody(code)); timeout { requestTimeoutMillis = 30_000L }
        }).body()
}
