package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient

import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * HTTP client for the core API, reached via [CoreEndpoint].
 * Requests carry the `X-Bag-Token` header.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {


    /** Imports a profile from [text]; returns the name the core gave it, or [name] if that is empty. */
    suspend fun importProfile(name: String, text: String): String {
        // Import gets a 30-second timeout.
        val out: ImportResponse = post(
            "/api/profiles/import",
            body = mapOf("name" to name, "text" to text),
            timeoutMs = 30_000,
        )
        // An empty name from the core means it assigned none, so the caller's requested name is
        // kept rather than returning a blank label.
        return if (out.name.isNotEmpty()) out.name else name
    }

}
