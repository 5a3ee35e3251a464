package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

// This file shows part of the BagApi class: the reset call, which posts a
// reset request with the endpoint's token and reads back the result.
// Members used here, declared elsewhere in the class:
// private suspend fun base(): String
// private suspend fun checked(response: HttpResponse): HttpResponse
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    // A JSON POST to /api/reset carrying the X-Bag-Token header, bounded by a
    // 10 second timeout; the checked response is decoded as ResetResult.
    suspend fun reset(own: Boolean): ResetResult {
        val response: HttpResponse = HttpStatement(
            HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url("${base()}/api/reset")
                // The header is added only when the endpoint has a token; with a null token the
                // request is sent without it rather than with an empty value.
                endpoint.token()?.let { header("X-Bag-Token", it) }
                contentType(ContentType.Application.Json)
                setBody(ResetRequest(own))
                // The 10 000 ms request timeout applies to this call only and limits the whole
                // exchange, not just the connect.
                timeout { requestTimeoutMillis = 10_000L }
            },
            client,
        ).execute()
        // The status check runs before decoding, so a rejected reset never reaches body().
        return checked(response).body()
    }

}
