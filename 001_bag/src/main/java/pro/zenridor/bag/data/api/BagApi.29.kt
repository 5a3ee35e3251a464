package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Sends requests to the URL from base() with the token from the given CoreEndpoint; HTTP failures
 * surface through checked() before the body is parsed.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    // Регистрация **анонимного аккаунта** (POST /api/signup/anon, тело — Unit).
    // Ответ `{ "words": "…" }` → [AnonSignup.words], возвращаются слова.
    suspend fun signupAnon(): String {
        return client.post {
            url("${base()}/api/signup/anon")
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Allows up to 60 seconds for this call alone; other requests on the shared client
            // keep their own timeout.
            timeout { requestTimeoutMillis = 60_000L }
        }.checked().body<AnonSignup>().words
    }

}
