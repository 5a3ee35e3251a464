package pro.zenridor.bag.data.api

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Compose marks the class stable with no type parameters to check, so Compose can treat instances
 * as unchanged across recompositions.
 */
@StabilityInferred(parameters = 0)
class BagApi(
    private val endpoint: CoreEndpoint,
    private val client: HttpClient,
) {
    // The reply map is read to consume the body; its content is not used.
    suspend fun removeDevice(hwid: String) {
        // The thirty second timeout bounds this one call, so a stalled removal request fails
        // instead of suspending forever.
        val r: Map<String, Boolean> = post("/api/devices/remove", HwidBody(hwid), timeoutMs = 30_000)
    }

}
