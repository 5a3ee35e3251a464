package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Members used here, declared elsewhere in the class:
 *   private suspend fun base(): String
 *   private suspend fun HttpResponse.checked(): HttpResponse
 *   companion object
 */
class BagApi(private val endpoint: CoreEndpoint, private val client: HttpClient) {

    /**
     * Asks the server to send a login code to [email] and returns the retry interval
     * reported back.
     */
    suspend fun requestCode(email: String): Int {
        // The call throws rather than returning a value if checked() rejects the response or the
        // body cannot be read as CodeRequestResponse.
        val r: CodeRequestResponse = client.post(base() + "/api/login-code/request") {
            // The token is read from the endpoint on every call.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(CodeRequest(email))
            // Ktor's per-request timeout covers the whole call, including reading the body, so a
            // slow server fails this request after 30 seconds.
            timeout { requestTimeoutMillis = 30_000L }
        }.checked().body()
        return r.retryAfter
    }

    companion object
}
