/*
 * Renders a sign-in screen whose one Column swaps between an e-mail entry and alternate steps
 * (code entry, access key, QR, no account) chosen by boolean flags kept in remembered state.
 * Sending a code calls tunnel.requestLoginCode and, on success, sets codeSent so the code field
 * appears; entering six digits then fires verify through an effect keyed on code. closeStep resets
 * the flags and is shared by BackStep and the on-screen chevron. Failures from either tunnel call
 * put their message in error and bump shake.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
fun LoginScreen(
    tunnel: ApiTunnelController,
    tv: Boolean = false
) {
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var useKey by remember { mutableStateOf(false) }
    // useQr starts as tv, so when tv is true the screen opens straight on the QR step, with
    // stepOpen already true.
    var useQr by remember { mutableStateOf(tv) }
    var useAnon by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var lastFailAt by remember { mutableStateOf(0L) }
    // While above zero, Send code is disabled and its label shows the seconds left; the effect
    // below counts it down.
    var retryAfter by remember { mutableIntStateOf(0) }
    // Raised on every failed request, so each failure produces a new value even when the message
    // repeats.
    var shake by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }

    // Leaves the current step and returns to the e-mail entry.
    fun closeStep() {
        // The e-mail is kept so the user returns to an already filled entry; clearing code stops
        // stale digits from auto-submitting when the code step reopens.
        codeSent = false
        code = ""
        useQr = false
        useKey = false
        useAnon = false
        error = null
    }

    fun verify() {
        // Because runCatching absorbs the failure, busy is reset after either outcome.
        scope.launch {
            busy = true
            error = null
            note = null
            runCatching { tunnel.verifyLoginCode(email.trim(), code.trim()) }
                .onFailure {
                    error = it.message
                    shake++
                }
            busy = false
        }
    }

    // Re-requests focus whenever the visible step changes, so the new text field gets the cursor;
    // runCatching absorbs the exception thrown if no field is attached yet.
    LaunchedEffect(codeSent, useKey, useQr, useAnon) {
        if (!useQr && !useAnon) {
            runCatching { focus.requestFocus() }
        }
    }

    val emailOk = Regex("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}\$").matches(email.trim())

    // Counts the retry timeout down one second at a time.
    LaunchedEffect(retryAfter) {
        if (retryAfter > 0) {
            // Each decrement changes the key and relaunches this effect, so 3 steps to 2, 1, 0
            // over about three seconds and stops at zero.
            delay(1000L)
            retryAfter -= 1
        }
    }

    // Submits the code automatically once all six digits are entered.
    LaunchedEffect(code) {
        // The field caps input at six digits, so length 6 means complete; busy blocks a second
        // verify while one runs. After a failed verify the code is unchanged, so this effect only
        // fires again once the user edits it.
        if (codeSent && code.trim().length == 6 && !busy) {
            verify()
        }
    }

    val hint = TextStyle(
        color = BagColors.Hint,
        fontSize = 13.5.sp,
        lineHeight = 19.sp,
        lineBreak = LineBreak.Heading
    )
    // Drives both BackStep and the chevron: either is active only while some step other than the
    // e-mail entry is showing.
    val stepOpen = useQr || useKey || useAnon || codeSent

    BackStep(stepOpen) { closeStep() }

    Box(Modifier.fillMaxWidth()) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Branch order sets precedence when several flags are true: QR, then no account,
                // then key, then code.
                when {
                    useQr -> BasicText("Scan the QR code to sign in", style = hint)
                    useAnon -> BasicText("Continue without an account", style = hint)
                    useKey -> {
                        BasicText("Access key", style = hint)
                        BasicTextField(
                            value = key,
                            onValueChange = { key = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focus)
                        )
                    }
                    codeSent -> {
                        BasicText("Code sent to ${email.trim()}", style = hint)
                        BasicTextField(
                            value = code,
                            onValueChange = { code = it.filter(Char::isDigit).take(6) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focus)
                        )
                    }
                    else -> {
                        BasicText("E-mail", style = hint)
                        BasicTextField(
                            value = email,
                            onValueChange = { email = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focus)
                        )
                        BasicText(
                            text = if (retryAfter > 0) "Send code ($retryAfter)" else "Send code",
                            modifier = Modifier.clickable(enabled = emailOk && !busy && retryAfter == 0) {
                                scope.launch {
                                    busy = true
                                    error = null
                                    note = null
                                    runCatching { tunnel.requestLoginCode(email.trim()) }
                                        .onSuccess { codeSent = true }
                                        .onFailure {
                                            error = it.message
                                            lastFailAt = System.currentTimeMillis()
                                            shake++
                                        }
                                    busy = false
                                }
                            }
                        )
                        BasicText(
                            text = "Use an access key",
                            modifier = Modifier.clickable { useKey = true }
                        )
                        BasicText(
                            text = "Sign in with QR code",
                            modifier = Modifier.clickable { useQr = true }
                        )
                        BasicText(
                            text = "Continue without an account",
                            modifier = Modifier.clickable { useAnon = true }
                        )
                    }
                }
                // Shown under whichever step is active; closeStep clears error but leaves note in
                // place.
                error?.let { BasicText(it, style = hint) }
                note?.let { BasicText(it, style = hint) }
            }
        }
        if (stepOpen) {
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
            ) {
                // Calls the same closeStep as BackStep, drawn over the column's top-left corner.
                BagIconButton(BagIcons.ChevronLeft, { closeStep() }, 24.dp)
            }
        }
    }
}
