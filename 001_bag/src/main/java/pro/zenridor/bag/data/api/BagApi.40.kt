package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import pro.zenridor.bag.tunnel.CoreEndpoint

/** HTTP client for the server API, reached through a [CoreEndpoint]. */
class BagApi(private val endpoint: CoreEndpoint) {
    val serverName: String?
        get() = endpoint.name

    val baseUrl: String?
        get() = endpoint.baseUrl

    /**
     * Responses are decoded as JSON through ContentNegotiation.
     */
    private val client: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) { json() }
    }

    /**
     * The base URL is fetched from the endpoint on every request instead of being stored.
     */
    private suspend fun base(): String = endpoint.baseUrl()

    /** Approves a login-device code. */
    suspend fun approveDeviceLogin(code: String) {
        val r = client.post {
            url("${base()}/api/login-device/approve")
            // Every call reads the token from the endpoint again, so the header carries whatever
            // token it holds at the moment of the request.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
            // Sets a 30-second limit for this request only.
            timeout { requestTimeoutMillis = 30_000 }
        }.checked().body<Map<String, Boolean>>()
    }

    companion object
}
