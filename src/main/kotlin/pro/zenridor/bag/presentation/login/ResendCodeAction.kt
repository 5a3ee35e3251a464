/*
 * Builds the click handler for resending the login code by calling send again with the same state
 * holders as the first request.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * The lambda ends in Unit, so its type is () -> Unit and whatever send returns is dropped.
 */
internal fun resendCodeAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    note: MutableState<String?>,
    tunnel: ApiTunnelController,
    email: MutableState<String>,
    codeSent: MutableState<Boolean>,
    code: MutableState<String>,
    retryAfter: MutableIntState,
    lastFailAt: MutableState<Long>,
) = { send(scope, busy, error, note, tunnel, email, codeSent, code, retryAfter, lastFailAt); Unit }
