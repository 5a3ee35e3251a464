package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.*
import io.ktor.client.statement.*
import io.ktor.http.*
import kotlinx.serialization.json.Json
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(private val endpoint: CoreEndpoint, engineFactory: () -> HttpClient = { defaultHttpClient() }) {

    private val client: HttpClient = engineFactory()

    // The address is resolved on every request, so a changed endpoint is picked up without
    // rebuilding the client.
    private suspend fun base(): String = "http://${endpoint.address()}"

    // Non-2xx responses become ApiException, using the service's error body when it can be parsed.
    private suspend fun checked(response: HttpResponse): HttpResponse {
        val code = response.status.value
        if (code !in 200..299) {
            val text = response.bodyAsText()
            // A body that is not valid ApiError JSON yields null instead of an exception, so the
            // status-based fallback message is used.
            val decoded = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            // An empty error string counts as absent, so a 404 still gets its specific message.
            val message = decoded?.error?.takeIf { it.isNotEmpty() }
                ?: if (response.status == HttpStatusCode.NotFound) "Служба этого не умеет"
                   else "Служба ответила не так, как ждали (код ${response.status.value})"
            throw ApiException(code, message, decoded?.reason ?: "")
        }
        return response
    }

    // The request timeout is applied per call, so a slow endpoint can be given a longer limit than
    // the 10 second default without affecting other requests.
    private suspend inline fun <reified T> get(path: String, timeoutMs: Long = 10_000): T =
        checked(client.get("${base()}$path") {
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = timeoutMs }
        }).body()

    private suspend inline fun <reified B, reified T> post(path: String, body: B, timeoutMs: Long = 10_000): T =
        checked(client.post("${base()}$path") {
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(body)
            timeout { requestTimeoutMillis = timeoutMs }
        }).body()

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false; coerceInputValues = true }
    }

}
