package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

private fun verify(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    note: MutableState<String?>, tunnel: ApiTunnelController, email: MutableState<String>,
    code: MutableState<String>, shake: MutableIntState,
) {
    // Ignores repeat taps while a request is in flight, so at most one verify runs at a time.
    if (busy.value) return
    // Clears the previous error and note before the new attempt so stale messages never show next
    // to its result.
    busy.value = true; error.value = null; note.value = null
    scope.launch {
        runCatching {
            tunnel.verifyCode(email.value.trim(), code.value.trim())
            tunnel.refresh()
        }.onFailure {
            val st = (it as? ApiException)?.status
            // A 4xx answer means the code was rejected: clear it and shake the field
            if (st != null && st in 400..499) {
                error.value = tr("Код не подошёл"); code.value = ""; shake.intValue++
            } else error.value = friendly(it.message.orEmpty())
        }
        // Runs after both success and failure because runCatching absorbs the exception, so the
        // busy flag is always released.
        busy.value = false
    }
}

private fun closeStep(
    codeSent: MutableState<Boolean>, code: MutableState<String>,
    useQr: MutableState<Boolean>, useKey: MutableState<Boolean>, useAnon: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Backs out one step: from code entry to the email form, otherwise from any alternative
    // sign-in mode to the default.
    if (codeSent.value) { codeSent.value = false; code.value = "" }
    else { useQr.value = false; useKey.value = false; useAnon.value = false }
    error.value = null
}

private fun onKeyChanged(key: MutableState<String>, it: String) { key.value = it }

private fun onKeySubmit(
    tunnel: ApiTunnelController, key: MutableState<String>, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String?>,
) = run(scope, busy, error) { keyLogin(tunnel, key.value.trim()) }

private fun onSubmit(
    emailOk: Boolean, busy: MutableState<Boolean>, scope: CoroutineScope,
    error: MutableState<String?>, note: MutableState<String?>, tunnel: ApiTunnelController,
    email: MutableState<String>, codeSent: MutableState<Boolean>, code: MutableState<String>,
    retryAfter: MutableIntState, lastFailAt: MutableState<Long>, @Suppress("UNUSED_PARAMETER") ka: KeyboardActionScope,
) { if (emailOk && !busy.value) send(scope, busy, error, note, tunnel, email, codeSent, code, retryAfter, lastFailAt) }

private fun onEmailChanged(email: MutableState<String>, it: String) {
    email.value = it.filterNot { c -> c.isWhitespace() }.lowercase()
}

private fun onCodeChanged(code: MutableState<String>, it: String) { code.value = it }
