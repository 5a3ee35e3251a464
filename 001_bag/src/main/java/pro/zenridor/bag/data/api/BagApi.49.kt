package pro.zenridor.bag.data.api

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

@StabilityInferred(parameters = 0)
public class BagApi internal constructor(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /** POST /api/notices/clear — авторизованный. */
    public suspend fun clearDismissedNotices() {
        checked(
            client.post("${base()}/api/notices/clear") {
                // The token comes from the endpoint on each call, so every request uses its
                // current value.
                header("X-Bag-Token", endpoint.token())
                contentType(ContentType.Application.Json)
                // Sends an empty JSON object as the body; with the JSON content type set above,
                // the request carries a serialized "{}" rather than no body.
                setBody(emptyMap<String, String>())
                // Caps this single request at ten seconds regardless of client-wide defaults.
                timeout { requestTimeoutMillis = 10000L }
            },
        ).body<Map<String, Boolean>>()
    }
}
