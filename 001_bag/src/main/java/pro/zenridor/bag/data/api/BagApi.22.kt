package pro.zenridor.bag.data.api

import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Account calls go through the injected CoreEndpoint via post; deletion waits up to 50 seconds.
 */
class BagApi(private val endpoint: CoreEndpoint) {

    // -------- Account --------
    suspend fun deleteAccount() {
        // The server answers with a status map; it is read but not used.
        val response: Map<String, Boolean> =
            post(path = "/api/account/delete", body = Unit, timeoutMs = 50_000)
    }

}
