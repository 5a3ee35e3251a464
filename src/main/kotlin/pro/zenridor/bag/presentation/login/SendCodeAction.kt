/*
 * Builds the click handler for the first code request, and its body matches resendCodeAction
 * because both call send.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * All the work happens in send, which receives every state holder as passed in, and the trailing
 * Unit hides send's result from callers.
 */
internal fun sendCodeAction(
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
