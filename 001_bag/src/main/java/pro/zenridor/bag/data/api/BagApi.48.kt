package pro.zenridor.bag.data.api

import io.ktor.client.HttpClient
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Every call goes through the injected endpoint and client.
 */
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {

    // ── Notices ───────────────────────────────────────────────────────────────

    /** Dismisses the notices with the given [ids]; [undo]=true restores them instead. */
    suspend fun dismissNotices(ids: List<String>, undo: Boolean = false) {
        // The boolean-map response is discarded, so only a thrown error signals failure; 10_000L
        // is presumably a timeout in milliseconds.
        post<DismissBody, Map<String, Boolean>>(
            "/api/notices/dismiss",
            DismissBody(ids, undo),
            10_000L,
        )
    }
}
