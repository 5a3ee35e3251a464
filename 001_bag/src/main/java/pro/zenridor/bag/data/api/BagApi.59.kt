package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import pro.zenridor.bag.tunnel.CoreEndpoint

class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient
) {
    companion object {
        /**
         * Ten seconds, in milliseconds; applied per request so only the log call gets this limit,
         * not every call made through the shared client.
         */
        private const val LOG_TIMEOUT = 10_000L
    }

    /** Последние [n] строк логов ядра. */
    suspend fun logs(n: Int = 300): List<String> =
        checked(
            client.get("${base()}/api/logs?n=$n") {
                // The token is read on every call rather than cached, so each request carries the
                // endpoint's current value.
                header("X-Bag-Token", endpoint.token())
                timeout { requestTimeoutMillis = LOG_TIMEOUT }
            },
        ).body<LogsResponse>().lines.orEmpty()

}
