/*
 * Abstracts a core endpoint: implementers must supply an address and token, while the lifecycle
 * hooks default to no-ops and prepare defaults to success.
 */
package pro.zenridor.bag.tunnel

interface CoreEndpoint {
    suspend fun prepare(): Boolean = true
    suspend fun ensureRunning() = Unit
    suspend fun invalidateToken() = Unit
    suspend fun restart() = Unit
    suspend fun address(): String
    suspend fun token(): String
    // Read by BagApi.serverName / BagApi.baseUrl; none by default.
    val name: String? get() = null
    val baseUrl: String? get() = null
}
