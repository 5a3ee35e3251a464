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
    private val client: HttpClient,
) {
    /**
     * Активирует бесплатный trial и возвращает [FreePlan].
     */
    suspend fun activateFree(): FreePlan {
        val response = client.post(base() + "/api/free/activate") {
            // The token is read from the endpoint on every call, so a changed token applies to the
            // next request.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Request timeout of 30_000 ms, 30 seconds, set for this call only.
            timeout { requestTimeoutMillis = 30_000L }
        }
        // The body is parsed as FreePlan only after checked accepts the response.
        return checked(response).body()
    }
}
