package pro.zenridor.bag.presentation.login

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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Вход в BAG control.
 *
 *   • основной путь — код на e-mail (авто-вход/авто-регистрация);
 *   • запасные — ключ (12 слов), вход по QR и вход без почты.
 */
private sealed interface LoginState {
    data object Idle : LoginState

    data object Loading : LoginState

    data class Error(val message: String) : LoginState
}

@Composable
fun LoginScreen(
    tunnel: ApiTunnelController,
    tv: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    // Keyed on tv, so the saved QR choice resets when tv changes. On a TV the screen opens in QR
    // mode by default.
    var useQr by rememberSaveable(tv) { mutableStateOf(tv) }
    val hint =
        TextStyle(
            color = BagColors.textSub,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )

    var email by rememberSaveable { mutableStateOf("") }
    var key by rememberSaveable { mutableStateOf("") }
    // Код — транзиентный: не переживает смерть процесса.
    var code by remember { mutableStateOf("") }

    var codeSent by rememberSaveable { mutableStateOf(false) }
    var useKey by rememberSaveable { mutableStateOf(false) }
    var useAnon by rememberSaveable { mutableStateOf(false) }

    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    var retryAfter by remember { mutableIntStateOf(0) }
    var lastFailAt by remember { mutableStateOf(0L) }
    var shake by remember { mutableIntStateOf(0) }

    // Loading takes priority over Error, so a stale error is not treated as the state while a
    // request runs.
    val state =
        if (busy) {
            LoginState.Loading
        } else if (error != null) {
            // error is a delegated var and cannot be smart-cast, so orEmpty supplies the non-null
            // value; this branch only runs when error is non-null.
            LoginState.Error(error.orEmpty())
        } else {
            LoginState.Idle
        }

    val focus = remember { FocusRequester() }
    // Keyed on codeSent as well as state, so focus moves to the code cells once the email step
    // hands over to the code step. runCatching is needed because requestFocus throws when no field
    // holds this requester; the QR and no-email panes never attach it.
    LaunchedEffect(state, codeSent) {
        if (state == LoginState.Idle) {
            runCatching {
                focus.requestFocus()
            }
        }
    }
    // Fires each time busy changes. If the request that just finished left an error, bumping shake
    // makes the code cells shake. On first composition error is still null, so nothing shakes on
    // entry.
    LaunchedEffect(busy) {
        if (!busy && error != null) {
            shake++
        }
    }
    // Each decrement changes the key and restarts the effect, which gives one tick per second.
    // Starting from 60, the resend button unlocks about 60 s later. At 0 the effect does nothing
    // and the countdown stops.
    LaunchedEffect(retryAfter) {
        if (retryAfter > 0) {
            delay(1_000)
            retryAfter--
        }
    }

    val emailOk = email.trim().let { "@" in it && "." in it }

    // Запрос кода на почту (первая отправка и повтор).
    fun sendCode() {
        // On success the code step starts fresh: any old code is cleared and a 60 s resend
        // cooldown begins. The same path serves the first send and each resend.
        requestCode(scope, tunnel, email.trim(), { busy = it }, { error = it }, { note = it }) {
            codeSent = true
            code = ""
            retryAfter = 60
            lastFailAt = 0L
        }
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Side-by-side layout only in QR mode on a wide, short screen. For example, 900×400 dp
        // qualifies (900 > 480 and 400 < 700), while 400×900 dp falls through to the column.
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
                    // Order matters: the other methods are checked before codeSent, so picking a
                    // fallback hides the code step even if a code was already sent.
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
                                    // busy is reset after both success and failure. On failure the
                                    // exception message is shown, or the generic text when the
                                    // message is null.
                                    runCatching {
                                        tunnel.loginWithKey(key)
                                    }.onFailure {
                                        error =
                                            it.message
                                                ?: tr("Неверный ключ или недоступен сервер.")
                                    }
                                    busy = false
                                }
                            },
                            enabled = key.isNotBlank(),
                            loading = busy,
                        )
                    }
                    // Reached only when no fallback method is selected, so this is the email step
                    // until a code has been sent.
                    !codeSent -> {
                        // ── Вход по почте ─────────────────────────────────
                        BagField(
                            value = email,
                            onValueChange = { email = it },
                            label = tr("Почта"),
                            placeholder = "name@example.com",
                            modifier = Modifier.fillMaxWidth().focusRequester(focus),
                            leading = {},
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
                                        // The same guards as the button apply, so the keyboard Go
                                        // action cannot start a second request while one is in
                                        // flight.
                                        sendCode()
                                    }
                                }),
                        )
                        InputMessage(error, note)
                        Spacer(Modifier.height(8.dp))
                        // Код служит и для входа, и для создания аккаунта.
                        Text(tr("Пришлём код на почту. Если аккаунта нет, создадим."), style = hint.copy(fontSize = 12.5.sp), textAlign = TextAlign.Center)
                        Spacer(Modifier.height(12.dp))
                        BagButton(
                            text = tr("Получить код"),
                            onClick = ::sendCode,
                            enabled = emailOk,
                            loading = busy,
                        )
                    }
                    else -> {
                        // ── Код подтверждения ───────────────────────────
                        CodeCells(
                            value = code,
                            onChange = { value ->
                                val v = value.filter { it.isDigit() }.take(6)
                                if (v != code) {
                                    code = v
                                }
                            },
                            shakeTrigger = shake,
                            enabled = !busy,
                            focusRequester = focus,
                        )
                        InputMessage(error, note)
                        Spacer(Modifier.height(14.dp))
                        Text(tr("Код действует 5 минут. Не пришёл? Проверьте «Спам»."), style = hint, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(4.dp))
                        BagTextButton(
                            text =
                                if (retryAfter > 0) {
                                    // Shown as minutes:seconds with the seconds zero-padded; 75
                                    // becomes "1:15" and 9 becomes "0:09".
                                    trf(
                                        "Отправить ещё раз через {t}",
                                        "t" to "${retryAfter / 60}:${(retryAfter % 60).toString().padStart(2, '0')}",
                                    )
                                } else {
                                    tr("Отправить код ещё раз")
                                },
                            enabled = !busy && retryAfter <= 0,
                            onClick = ::sendCode,
                        )
                        // Goes back to the email field and clears the entered code and messages.
                        // codeSent is reset, but retryAfter keeps counting.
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
                    // The email link appears only when a fallback method is active. Every switch
                    // below clears the error so a message from one method does not carry over to
                    // another.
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
                    // Each method's link is hidden while that method is active. Switching also
                    // resets codeSent, so returning to email starts again at the address field.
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
                // The QR and no-email panes have no InputMessage of their own, so an error set
                // while they are shown appears here instead.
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
                // Links wrap onto extra lines on narrow screens instead of being clipped.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    LoginLink(tr("Условия"), siteTermsUrl())
                    LoginDot()
                    LoginLink(tr("Политика"), sitePolicyUrl())
                    LoginDot()
                    LoginLink(tr("О нас"), siteAboutUrl())
                }
            }
        }
    }
}
