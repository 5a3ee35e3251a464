package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import pro.zenridor.bag.tunnel.CoreEndpoint

// Members used here but declared elsewhere in the class:
//   private suspend fun base(): String
//   private suspend fun HttpResponse.checked(): HttpResponse
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    /**
     * Отправляет проблему на сервер BAG (`POST /api/bugreport`) с токеном
     * ядра и таймаутом 120 с. Ответ проходит проверку и разбирается в [BugResult].
     */
    suspend fun bugReport(r: BugRequest): BugResult {
        val response = client.post("${base()}/api/bugreport") {
            // The core token is read again on every call.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(r)
            // The per-request timeout raises Ktor's request timeout to 120 000 ms, which is 2
            // minutes, for this call only; it requires the HttpTimeout plugin to be installed on
            // the client.
            timeout { requestTimeoutMillis = 120_000 }
        }.checked()
        return response.body()
    }
}
