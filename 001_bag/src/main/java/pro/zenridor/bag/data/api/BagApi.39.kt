package pro.zenridor.bag.data.api

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

// BAG API client over Ktor; requests carry the endpoint's token in X-Bag-Token.
@StabilityInferred(parameters = 0)
class BagApi(private val endpoint: CoreEndpoint) {

    /**
     * One client per BagApi instance, reused by every request it makes.
     */
    private val client = HttpClient(OkHttp)

    // POST /api/login-device/info — looks up the device for a login code.
    // Returns null on any failure or when the device name is blank.
    suspend fun deviceLoginInfo(code: String): DeviceLoginInfo? = runCatching {
        val url = "${base()}/api/login-device/info"
        val response: HttpResponse = client.prepareRequest {
            method = HttpMethod.Post
            url(url)
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
            // Caps the whole call at 15 seconds for this request only; a timeout also ends as
            // null.
            timeout { requestTimeoutMillis = 15_000 }
        }.execute()
        // A non-success status from checked() or a body that fails to parse throws inside
        // runCatching, so the caller sees null, same as a network error.
        checked(response).body<DeviceLoginInfo>()
    }.getOrNull()?.takeIf { it.deviceName.isNotBlank() }
}
