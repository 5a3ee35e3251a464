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
 * The Bag backend client. Requests attach the shared X-Bag-Token taken from [CoreEndpoint].
 */
class BagApi(private val endpoint: CoreEndpoint, private val client: HttpClient) {

    // ---- Auth -------------------------------------------------------------------------

    /** Returns the warning the server sent back, or null when it is empty. */
    suspend fun verifyCode(email: String, code: String): String? {
        // The response passes through checked before being read as LoginResponse.
        val r = checked(client.post("${base()}/api/login-code/verify") {
            header("X-Bag-Token", endpoint.token()); contentType(ContentType.Application.Json)
            // The request timeout is raised to 60 seconds for this call alone.
            setBody(CodeVerify(email, code)); timeout { requestTimeoutMillis = 60_000 }
        }).body<LoginResponse>()
        // An empty warning string is mapped to null, so callers only see a non-null value when the
        // server actually sent text.
        return r.warning.ifEmpty { null }
    }

}
