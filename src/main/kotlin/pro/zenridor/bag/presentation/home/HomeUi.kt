/*
 * Holds the home screen's display state as one immutable value. Every field has a default, so
 * HomeUi() means an unknown tunnel state, automatic server selection, logged out, idle, and zero
 * traffic rates.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.Immutable
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState

@Immutable data class HomeUi(
    val state: TunnelState = TunnelState.Unknown,
    val status: Status? = null,
    val busy: Boolean = false,
    val selection: ServerSelection = ServerSelection.Auto,
    val selectedServer: BagServer? = null,
    val error: String? = null,
    val loggedIn: Boolean = false,
    val upRate: Double = 0.0,
    val downRate: Double = 0.0,
    val pqFailed: Boolean = false,
    val disconnecting: Boolean = false,
)
