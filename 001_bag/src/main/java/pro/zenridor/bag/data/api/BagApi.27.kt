package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Typed client for the phone core API (`/api/...`).
 *
 * Every call targets the URL the tunnel reported (`endpoint.apiBase()`) and
 * authenticates with the per-user token (`X-Bag-Token`). Failures throw [ApiException].
 */
class BagApi(private val endpoint: CoreEndpoint, private val client: HttpClient) {
    /**
     * A null base means the tunnel has not reported a URL, so no request is sent.
     */
    private suspend fun base(): String =
        endpoint.apiBase() ?: throw ApiException("Tunnel is not up")

    private class NeedLogin : ApiException("Сессия истекла — нужен вход")

    /**
     * Validate the HTTP response. A 401 or an HTML body means the cached
     * session token is stale — throw [NeedLogin] so the caller can log in
     * again instead of deserializing an error page.
     */
    private suspend fun checked(r: HttpResponse): HttpResponse = when {
        // The 401 check comes before the success and HTML checks, so an unauthorized reply always
        // asks for a new login.
        r.status == HttpStatusCode.Unauthorized -> throw NeedLogin()
        // Any 2xx is success.
        r.status.isSuccess() -> r
        // An HTML page instead of an API reply is treated as a stale session.
        r.contentType()?.match(ContentType.Text.Html) == true -> throw NeedLogin()
        else -> {
            // Reading the error body is best effort: the first 200 characters go into the message,
            // and if reading fails the message just has no body text.
            val msg = runCatching { r.body<String>().take(200) }.getOrDefault("")
            throw ApiException("HTTP ${r.status.value}: $msg")
        }
    }

    // ---- Support chat --------------------------------------------------

    /** Poll support messages newer than [after] ("" = all). */
    suspend fun supportMessages(after: String = ""): SupportChat {
        // An empty cursor omits the query entirely, and a non-empty one is URL-encoded so any
        // characters survive as one parameter.
        val url = base() + (if (after.isEmpty()) "/api/support/messages"
                           else "/api/support/messages?after=${after.encodeURLParameter()}")
        val resp = client.prepareGet(url) {
            header("X-Bag-Token", endpoint.token())
            // A per-request 30-second limit lets a slow poll fail instead of hanging.
            timeout { requestTimeoutMillis = 30_000 }
        }.execute()
        return checked(resp).body()
    }

}
