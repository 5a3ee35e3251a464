/*
 * Renders the login screen and drives its four ways in: a code mailed to an address, a 12-word
 * key, a QR pane and a no-mail pane. LoginScreen keeps all step flags and messages in Compose
 * state. The helpers below receive those state holders or setter lambdas, launch the network call
 * on the screen's coroutine scope, and write busy, error, note and the code step back into them.
 * The email path runs requestCode, which opens the code step with a 60-second resend countdown on
 * success or on a cooldown refusal. A full code then goes to verify, which calls verifyCode and
 * then refresh; request-code failures get text from codeRequestError and most others from
 * friendly.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.mark_b
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Вход в BAG control.
 *
 *   • основной путь — код на e-mail (авто-вход/авто-регистрация);
 *   • запасные — ключ (12 слов), вход по QR и вход без почты.
 */
private sealed interface LoginState {
    /**
     * Only Idle triggers the autofocus effect in LoginScreen, so a field is focused once no
     * request runs and no error is shown.
     */
    data object Idle : LoginState

    /**
     * Chosen whenever busy is true, even if an error is still set.
     */
    data object Loading : LoginState

    /**
     * Holds the current error text. As a data class, two errors with different text compare
     * unequal, so a new message restarts the effect keyed on state.
     */
    data class Error(val message: String) : LoginState
}

/**
 * Composes the login screen. With tv true it opens on the QR pane, and because the QR flag is
 * saved under the tv key, a change of tv resets that flag to the new value. Step flags and the
 * typed email and key survive recreation through rememberSaveable, while messages, busy, countdown
 * and shake use plain remember and start over.
 */
@Composable
fun LoginScreen(
    tunnel: ApiTunnelController,
    tv: Boolean = false,
) {
    // Scope for every request launched from this screen; its jobs are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val useQrState = rememberSaveable(tv) { mutableStateOf(tv) }
    var useQr by useQrState
    val hint =
        TextStyle(
            color = BagColors.textSub,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )

    // Holds the raw typed text. The shown senders and the code-step caption trim it, so
    // surrounding spaces never reach the request.
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    // The key stays exactly as typed, including spaces and line breaks from the multi-line field.
    var key by rememberSaveable { mutableStateOf("") }
    // Код — транзиентный: не переживает смерть процесса.
    val codeState = remember { mutableStateOf("") }
    var code by codeState

    // True while the code-entry step is open. Together with the three use flags it picks both the
    // header and the pane.
    val codeSentState = rememberSaveable { mutableStateOf(false) }
    var codeSent by codeSentState
    val useKeyState = rememberSaveable { mutableStateOf(false) }
    var useKey by useKeyState
    val useAnonState = rememberSaveable { mutableStateOf(false) }
    var useAnon by useAnonState

    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Seconds left before the resend link is enabled; 0 means a resend is allowed now.
    val retryAfterState = remember { mutableIntStateOf(0) }
    var retryAfter by retryAfterState
    val lastFailAtState = remember { mutableStateOf(0L) }
    var lastFailAt by lastFailAtState
    // Counter passed to CodeCells. It is bumped after a request that ends with an error, and
    // verify also bumps it when a code is rejected.
    val shakeState = remember { mutableIntStateOf(0) }
    var shake by shakeState

    // Busy wins over error, so while a request runs the state is Loading even if an old error is
    // still set.
    val state =
        if (busy) {
            LoginState.Loading
        } else if (error != null) {
            LoginState.Error(error.orEmpty())
        } else {
            LoginState.Idle
        }

    // One requester shared by the key field, the email field and the code cells; only one of these
    // is composed at a time.
    val focus = remember { FocusRequester() }
    // Also keyed on codeSent, so moving from the email field to the code cells refocuses even
    // though state stays Idle. requestFocus is wrapped because in the QR and no-mail panes nothing
    // carries the focus modifier, and the call can throw when the requester is not attached.
    LaunchedEffect(state, codeSent) {
        if (state == LoginState.Idle) {
            runCatching {
                focus.requestFocus()
            }
        }
    }
    // Fires on every change of busy, and a request that ends with an error bumps shake once.
    // Example: a rejected code is bumped in verify, and then bumped again here when busy drops.
    LaunchedEffect(busy) {
        if (!busy && error != null) {
            shake++
        }
    }
    // Forms a countdown. Each new value restarts the effect, which waits one second and
    // decrements, so 60 reaches 0 after about 60 seconds. Setting a new value meanwhile cancels
    // the pending delay.
    LaunchedEffect(retryAfter) {
        if (retryAfter > 0) {
            delay(1_000)
            retryAfter--
        }
    }

    val emailOk = email.trim().let { "@" in it && "." in it }

    // Запрос кода на почту (первая отправка и повтор).
    fun sendCode() {
        // The success callback also runs on a cooldown refusal (see requestCode). Either way the
        // code step opens with an empty code and a fresh 60-second countdown.
        requestCode(scope, tunnel, email.trim(), { busy = it }, { error = it }, { note = it }) {
            codeSent = true
            code = ""
            retryAfter = 60
            lastFailAt = 0L
        }
    }
    // While a step is open, back closes it instead of leaving the screen.
    BackStep(codeSent || useQr || useKey || useAnon) {
        // From the code step, back returns to the email field with the address kept. From a QR,
        // key or no-mail step it returns to the email form.
        closeStep(codeSentState, codeState, useQrState, useKeyState, useAnonState, errorState)
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Example: 1280×600 dp passes, since 1280 > 720 and 600 < 700. An 800×1280 portrait screen
        // stays in the column layout.
        if (useQr && maxWidth > maxHeight * 1.2f && maxHeight < 700.dp) {
            // Ландшафт (короткий экран): заголовок слева, QR справа.
            // Форма почты/ключа в этой раскладке не показывается.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    LoginHeader(tr("Вход по QR-коду"), hint)
                    Spacer(Modifier.height(20.dp))
                }
                Spacer(Modifier.width(48.dp))
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    QrLoginPane(tunnel = tunnel, hint = hint)
                    // Clearing the three flags makes the column layout take over on the next
                    // composition.
                    BagTextButton(
                        tr("Войти по почте"),
                        onClick = {
                            useQr = false
                            useKey = false
                            useAnon = false
                        },
                    )
                }
            }
        } else {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                        .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(28.dp))

                // ── Заголовок / текущий шаг ───────────────────────────────
                if (codeSent && !useKey && !useQr && !useAnon) {
                    BagIcon(BagIcons.Mail, size = 40.dp, tint = BagColors.brand)
                    Spacer(Modifier.height(14.dp))
                    Text(
                        tr("Введите код"),
                        style =
                            TextStyle(
                                color = BagColors.text,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        trf("Отправили на {email}", "email" to email.trim()),
                        style = hint,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // The subtitle is chosen in the same priority order as the pane below, so
                    // header and pane always agree.
                    LoginHeader(
                        when {
                            useAnon -> tr("Войти без почты (ключ из 12 слов)")
                            useQr -> tr("Вход по QR-коду")
                            useKey -> tr("Вход по ключу")
                            else -> tr("Вход по почте")
                        },
                        hint = hint,
                    )
                }
                Spacer(Modifier.height(22.dp))

                // ── Основной блок (зависит от выбранного входа) ───────────
                when {
                    // Order matters: the no-mail flag is tested first, then QR, then key, and the
                    // email or code step last.
                    useAnon -> {
                        AnonSignupPane(tunnel = tunnel, hint = hint)
                    }
                    useQr -> {
                        QrLoginPane(tunnel = tunnel, hint = hint)
                    }
                    useKey -> {
                        // ── Вход по ключу ────────────────────────────────
                        BagField(
                            value = key,
                            onValueChange = { key = it },
                            label = tr("Ключ доступа: 12 слов"),
                            modifier = Modifier.fillMaxWidth().focusRequester(focus),
                            singleLine = false,
                            minLines = 2,
                            maxLines = 3,
                        )
                        InputMessage(error, note)
                        Spacer(Modifier.height(12.dp))
                        BagButton(
                            text = tr("Войти по ключу"),
                            onClick = {
                                busy = true
                                error = null
                                scope.launch {
                                    // The key is passed exactly as typed. A failure without a
                                    // message falls back to the generic wrong-key text.
                                    runCatching {
                                        loginAndRefresh(tunnel, key)
                                    }.onFailure {
                                        error =
                                            it.message
                                                ?: tr("Неверный ключ или недоступен сервер.")
                                    }
                                    // Reached after both success and failure, since runCatching
                                    // swallows the exception.
                                    busy = false
                                }
                            },
                            enabled = key.isNotBlank(),
                            loading = busy,
                        )
                    }
                    // The email form shows only while no code step is open; after a send it is
                    // replaced by the code cells.
                    !codeSent -> {
                        // ── Вход по почте ─────────────────────────────────
                        BagField(
                            value = email,
                            onValueChange = { email = it },
                            label = tr("Почта"),
                            placeholder = "name@example.com",
                            modifier = Modifier.fillMaxWidth().focusRequester(focus),
                            leading = { LoginMailIcon() },
                            keyboardOptions =
                                KeyboardOptions(
                                    capitalization = KeyboardCapitalization.None,
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Email,
                                    imeAction = ImeAction.Go,
                                ),
                            keyboardActions =
                                KeyboardActions(onGo = {
                                    if (emailOk && !busy) {
                                        // Keyboard Go sends under the same emailOk test as the
                                        // button, plus not busy, so Go presses during a running
                                        // request do nothing.
                                        sendCode()
                                    }
                                }),
                        )
                        InputMessage(error, note)
                        Spacer(Modifier.height(8.dp))
                        // Код служит и для входа, и для создания аккаунта.
                        Text(tr("Пришлём код на почту. Если аккаунта нет, создадим."), style = hint.copy(fontSize = 12.5.sp), textAlign = TextAlign.Center)
                        Spacer(Modifier.height(12.dp))
                        // The click handler is built by sendCodeAction from the same state holders
                        // that sendCode closes over.
                        BagButton(
                            text = tr("Получить код"),
                            onClick = sendCodeAction(scope, busyState, errorState, noteState, tunnel, emailState, codeSentState, codeState, retryAfterState, lastFailAtState),
                            enabled = emailOk,
                            loading = busy,
                        )
                    }
                    else -> {
                        // ── Код подтверждения ───────────────────────────
                        CodeCells(
                            code = code,
                            onChange = { value ->
                                val v = value.filter { it.isDigit() }.take(CODE_LEN)
                                if (v != code) {
                                    // Because of the filter, a pasted "12 34-56" becomes "123456",
                                    // and digits past CODE_LEN are dropped. An edit that filters
                                    // back to the current value, such as a typed letter, changes
                                    // nothing and sends nothing.
                                    code = v
                                    // The sixth digit sends the code.
                                    if (v.length == CODE_LEN) verify(scope, busyState, errorState, noteState, tunnel, emailState, codeState, shakeState)
                                }
                            },
                            shake = shake,
                            enabled = !busy,
                            focus = focus,
                        )
                        InputMessage(error, note)
                        Spacer(Modifier.height(14.dp))
                        Text(tr("Код действует 5 минут. Не пришёл? Проверьте «Спам»."), style = hint, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(4.dp))
                        // The label counts down as m:ss, e.g. 75 gives "1:15" and 5 gives "0:05".
                        // The link is enabled only after the countdown reaches 0 and while no
                        // request runs.
                        BagTextButton(
                            text =
                                if (retryAfter > 0) {
                                    trf(
                                        "Отправить ещё раз через {t}",
                                        "t" to "${retryAfter / 60}:${(retryAfter % 60).toString().padStart(2, '0')}",
                                    )
                                } else {
                                    tr("Отправить код ещё раз")
                                },
                            enabled = !busy && retryAfter <= 0,
                            onClick = resendCodeAction(scope, busyState, errorState, noteState, tunnel, emailState, codeSentState, codeState, retryAfterState, lastFailAtState),
                        )
                        // Returns to the email field with the typed address kept. The resend
                        // countdown is not reset and keeps running.
                        BagTextButton(
                            text = tr("‹ Изменить почту"),
                            onClick = {
                                codeSent = false
                                code = ""
                                error = null
                                note = null
                            },
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))

                // ── Запасные входы (ссылки) ───────────────────────────────
                if (!(codeSent && !useKey && !useQr && !useAnon)) {
                    // The link back to the email form appears only while an alternate mode is
                    // open.
                    if (useQr || useAnon || useKey) {
                        BagTextButton(
                            tr("Войти по почте"),
                            onClick = {
                                useQr =
                                    false
                                useKey =
                                    false
                                useAnon =
                                    false
                                error =
                                    null
                            },
                        )
                    }
                    if (!useKey) {
                        BagTextButton(
                            tr("Войти по ключу"),
                            onClick = {
                                useKey =
                                    true
                                useQr =
                                    false
                                useAnon =
                                    false
                                codeSent =
                                    false
                                error =
                                    null
                            },
                        )
                    }
                    if (!useQr) {
                        BagTextButton(
                            tr("Войти по QR-коду"),
                            onClick = {
                                useQr =
                                    true
                                useKey =
                                    false
                                useAnon =
                                    false
                                codeSent =
                                    false
                                error =
                                    null
                            },
                        )
                    }
                    if (!useAnon) {
                        BagTextButton(
                            tr("Войти без почты (ключ из 12 слов)"),
                            onClick = {
                                useAnon =
                                    true
                                useKey =
                                    false
                                useQr =
                                    false
                                codeSent =
                                    false
                                error =
                                    null
                            },
                        )
                    }
                }
                // The QR and no-mail panes have no InputMessage of their own, so any error in the
                // screen state is shown here while one of them is open.
                if (useQr || useAnon) {
                    error?.let { msg ->
                        Spacer(Modifier.height(14.dp))
                        BagNotice(
                            text = msg,
                            color = BagColors.danger,
                            icon = BagIcons.XCircle,
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    text = tr("Продолжая, вы соглашаетесь с условиями использования и политикой конфиденциальности"),
                    style = hint.copy(fontSize = 11.5.sp),
                    textAlign = TextAlign.Center,
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    LoginLegalLinks()
                }
            }
        }
    }
}

/**
 * Turns a raw failure message into user-facing text via humanError; used for every failure that is
 * not a code request.
 */
private fun friendly(msg: String): String = humanError(msg)

/** Сообщение под полем: ошибка (красная, значок ⊗) или подсказка
 *  (синяя, значок письма). Если нет ни того, ни другого — ничего не рисуется. */
@Composable
private fun InputMessage(error: String?, note: String?) {
    // Error takes priority: when both are set, only the red error shows. The spacer is drawn only
    // together with a message, so the empty case takes no room.
    when {
        error != null -> {
            Spacer(Modifier.height(10.dp))
            BagNotice(error, BagColors.danger, BagIcons.XCircle)
        }
        note != null -> {
            Spacer(Modifier.height(10.dp))
            BagNotice(note, BagColors.blue, BagIcons.Mail)
        }
    }
}

/** true, если сервер отклонил запрос с причиной «cooldown»; для любой другой
 *  ошибки — false. */
private fun isCooldown(e: Throwable): Boolean = (e as? ApiException)?.reason == "cooldown"

/** Шапка экрана входа: значок, название и подзаголовок. */
@Composable
private fun LoginHeader(subtitle: String, hint: TextStyle) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Image(
            painterResource(Res.drawable.mark_b),
            contentDescription = null,
            modifier = Modifier.width(96.dp),
            contentScale = ContentScale.FillWidth
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "Bag route",
            style = TextStyle(
                color = BagColors.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(Modifier.height(4.dp))
        // Limited to one line, so a long label such as the no-mail title is cut rather than
        // wrapped.
        Text(
            subtitle,
            style = hint,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/** Текст ошибки для шага запроса кода: свои формулировки для кулдауна, сбоя
 *  отправки письма, лимита частоты и прочих 4xx; остальное — через [friendly]. */
private fun codeRequestError(e: Throwable): String {
    // Any failure that is not an ApiException skips the reason and status branches and falls
    // through to friendly.
    val ae = e as? ApiException
    // Message and reason are joined and lowercased, so "cooldown" matches in either field and in
    // any letter case. isCooldown compares the reason exactly, so a failure that mentions cooldown
    // only in its message gets this text but is shown as an error, not a note.
    val hay = ((e.message ?: "") + " " + (ae?.reason ?: "")).lowercase()
    // Branches are tried in order. A 429 whose reason is "send_failed" gets the send-failure text,
    // and a plain 422 reaches the generic address check.
    return when {
        // Код уже отправлен, новый запрашивать пока рано.
        "cooldown" in hay -> tr("Код уже отправлен. Новый можно запросить чуть позже")
        // Письмо не отправилось: текст сервера, если он есть.
        ae?.reason == "send_failed" -> ae.message?.takeIf { it.isNotBlank() }
            ?: tr(
                "Не удалось отправить письмо на этот адрес. " +
                    "Попробуйте позже или войдите по QR-коду с устройства, где вы уже вошли"
            )
        // 429 — слишком частые запросы: текст сервера или свой.
        ae?.status == 429 -> ae.message?.takeIf { it.isNotBlank() }
            ?: tr("Слишком много запросов кода. Попробуйте позже")
        // Прочие 4xx — скорее всего, неверный адрес.
        ae != null && ae.status in 400..499 ->
            tr("Проверьте адрес почты")
        else -> friendly(e.message ?: "")
    }
}

/**
 * Checks the entered code for the trimmed email, then calls refresh. Both calls share one
 * runCatching, so refresh runs only after verifyCode succeeds, and a 4xx from either one is
 * reported as a rejected code. The busy guard makes edits that complete the code again during a
 * check do nothing.
 */
private fun verify(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    note: MutableState<String?>, tunnel: ApiTunnelController, email: MutableState<String>,
    code: MutableState<String>, shake: MutableIntState,
) {
    if (busy.value) return
    // Clearing the note also removes the cooldown hint once a code is submitted.
    busy.value = true; error.value = null; note.value = null
    scope.launch {
        runCatching {
            tunnel.verifyCode(email.value.trim(), code.value.trim())
            tunnel.refresh()
        }.onFailure {
            // Exceptions that are not ApiException have no status and take the generic friendly
            // path.
            val st = (it as? ApiException)?.status
            // A 4xx answer means the code was rejected: clear it and shake the field
            if (st != null && st in 400..499) {
                error.value = tr("Код не подошёл"); code.value = ""; shake.intValue++
            } else error.value = friendly(it.message.orEmpty())
        }
        // Busy drops after either outcome, which lets the busy effect in LoginScreen bump shake
        // when an error is set.
        busy.value = false
    }
}

/**
 * Back works in two levels. An open code step closes first, clearing the code but keeping the
 * email. Otherwise all three alternate flags drop, returning to the email form. The error is
 * cleared in both cases.
 */
private fun closeStep(
    codeSent: MutableState<Boolean>, code: MutableState<String>,
    useQr: MutableState<Boolean>, useKey: MutableState<Boolean>, useAnon: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    if (codeSent.value) { codeSent.value = false; code.value = "" }
    else { useQr.value = false; useKey.value = false; useAnon.value = false }
    error.value = null
}

private fun onKeyChanged(key: MutableState<String>, it: String) { key.value = it }

/**
 * Unlike the key button in LoginScreen, this trims the key and goes through run. run ignores the
 * call while busy and maps failures through friendly.
 */
private fun onKeySubmit(
    tunnel: ApiTunnelController, key: MutableState<String>, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String?>,
) = run(scope, busy, error) { loginAndRefresh(tunnel, key.value.trim()) }

/**
 * Keyboard-action form of the email submit: the same emailOk and busy test as the Go handler in
 * LoginScreen, then send.
 */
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

/** Asks the service to mail a login code to [email]; [onSent] runs once it is on its way. A
 *  "cooldown" refusal means a code was mailed a moment ago: the code step opens with a note. */
private fun requestCode(
    scope: CoroutineScope, tunnel: ApiTunnelController, email: String,
    setBusy: (Boolean) -> Unit, setError: (String?) -> Unit, setNote: (String?) -> Unit,
    onSent: () -> Unit,
) {
    // Both messages are cleared before launching, so a stale error or cooldown note does not sit
    // beside the new request.
    setBusy(true); setError(null); setNote(null)
    scope.launch {
        // onSent runs only on success or on a cooldown refusal. Any other failure leaves the
        // current step unchanged and shows the error.
        runCatching { tunnel.requestCode(email) }
            .onSuccess { onSent() }
            .onFailure { if (isCooldown(it)) { onSent(); setNote(codeRequestError(it)) } else setError(codeRequestError(it)) }
        // Runs after either outcome, so busy stays true for the whole time the request is in
        // flight.
        setBusy(false)
    }
}

/** [requestCode] on the screen's state holders: on success the code step starts fresh. */
internal fun send(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    note: MutableState<String?>, tunnel: ApiTunnelController, email: MutableState<String>,
    codeSent: MutableState<Boolean>, code: MutableState<String>,
    retryAfter: MutableIntState, lastFailAt: MutableState<Long>,
) = requestCode(scope, tunnel, email.value.trim(), { busy.value = it }, { error.value = it }, { note.value = it }) {
    // The 60 feeds the one-second countdown in LoginScreen, shown as 1:00 on the resend link, and
    // the code starts empty.
    codeSent.value = true; code.value = ""; retryAfter.intValue = 60; lastFailAt.value = 0L
}

/** Runs [block] with [busy] set, one at a time; a failure's message goes to [error]. */
private fun run(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // A call made while a block is still running is dropped, not queued.
    if (busy.value) return
    busy.value = true; error.value = null
    scope.launch {
        // Only the message reaches the screen, through friendly; the exception type and any status
        // are not used here.
        runCatching { block() }.onFailure { error.value = friendly(it.message.orEmpty()) }
        busy.value = false
    }
}
