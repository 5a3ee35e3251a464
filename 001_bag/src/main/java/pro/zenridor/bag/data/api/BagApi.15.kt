package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Calls the core's HTTP API at the given endpoint through the supplied Ktor client; methods
 * suspend.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    /** Отправить список приложений «напрямую». */
    suspend fun setApps(direct: List<String>): AppsResponse =
        post("/api/apps", mapOf("direct" to direct), timeoutMs = 20_000)

}
