package pro.zenridor.bag.data.api

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.http.encodeURLParameter
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import pro.zenridor.bag.tunnel.CoreEndpoint

@StabilityInferred(parameters = 0)
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient = defaultHttpClient(),
) {
    /** Удалить профиль. */
    suspend fun removeProfile(name: String) {
        // The profile name is URL-encoded so spaces, '&' or '=' in it cannot break or extend the
        // query string.
        client.delete("${base()}/api/profiles/import?name=${name.encodeURLParameter()}") {
            header("X-Bag-Token", endpoint.token())
        }.checked()
    }

    companion object {
        val json = Json {
            ignoreUnknownKeys = true
            // Null fields are omitted from encoded JSON rather than written as explicit nulls.
            explicitNulls = false
        }

        fun defaultHttpClient(): HttpClient = HttpClient {
            install(ContentNegotiation) { json(json) }
            install(HttpTimeout) {
                requestTimeoutMillis = 10_000
                connectTimeoutMillis = 3_000
            }
            // Non-2xx responses do not throw here; callers such as removeProfile rely on checked()
            // to turn the status into an error.
            expectSuccess = false
        }
    }
}
