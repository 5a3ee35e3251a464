/*
 * Declares the tunnel control contract: callers observe TunnelState through a StateFlow, and
 * connect, disconnect and switchTo return Result values. Listing server profiles, running
 * diagnostics and refreshing are suspend calls alongside them.
 */
package pro.zenridor.bag.tunnel

import kotlinx.coroutines.flow.StateFlow
import pro.zenridor.bag.data.api.DoctorReport
import pro.zenridor.bag.data.api.Profile
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState

interface TunnelController {
    val state: StateFlow<TunnelState>
    suspend fun connect(selection: ServerSelection): Result<Unit>
    suspend fun disconnect(): Result<Unit>
    suspend fun switchTo(selection: ServerSelection): Result<Unit>
    suspend fun getServers(refresh: Boolean = false): List<Profile>
    suspend fun runDiagnostics(): DoctorReport
    suspend fun refresh()
}
