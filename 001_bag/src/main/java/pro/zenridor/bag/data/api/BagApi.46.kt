/*
 * Fetches notices over HTTP and decodes the JSON body into Notice records. Fields missing from the
 * response take the defaults declared on the data classes.
 */
package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import kotlinx.serialization.Serializable
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    /** GET /api/notices with the session token and a 10 s timeout. */
    suspend fun notices(): List<Notice> {
        val response = client.get(base() + "/api/notices") {
            // The token is read on every call, so a changed token applies without rebuilding the
            // client.
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = 10_000L }
        }
        // The response passes through checked before its body is decoded.
        return checked(response).body<NoticesResponse>().notices
    }
}

@Serializable
data class NoticesResponse(val notices: List<Notice> = emptyList())

@Serializable
data class Notice(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val type: String = "info",
    val date: String = "",
)
