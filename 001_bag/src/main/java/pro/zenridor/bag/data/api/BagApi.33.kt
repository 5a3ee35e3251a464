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
    // ---- Overrides ----
    suspend fun importOverrides(text: String): List<IpOverride> {
        // The POST is wrapped in checked before the body is read, so a failing response is handled
        // there rather than parsed as OverridesResponse.
        val resp = checked(
            client.post("${base()}/api/overrides/import") {
                // The token is read from the endpoint on every call.
                header("X-Bag-Token", endpoint.token())
                contentType(ContentType.Application.Json)
                setBody(TextBody(text = text))
                // The ten-second limit covers the whole request.
                timeout { requestTimeoutMillis = 10_000 }
            },
        )
        return resp.body<OverridesResponse>().overrides
    }

}
