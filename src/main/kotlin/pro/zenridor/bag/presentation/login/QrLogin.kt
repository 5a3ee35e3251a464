/*
 * Shows a login-by-code pane. It requests a one-time code from the API, displays it as a QR image
 * or URL with the code text and a live countdown, and polls until the server reports loggedIn. A
 * LaunchedEffect keyed on the round counter owns the whole request-and-poll cycle. Incrementing
 * round (from the buttons, a 410 response or the countdown reaching zero) cancels the running
 * effect and starts a fresh one. The effect writes login, error, left and approved, and the Column
 * below reads them to choose what to render.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.data.api.DeviceLogin
import pro.zenridor.bag.data.api.DeviceLoginPoll
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagQrCode
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Вход телефоном: ТВ показывает QR и код, телефон подтверждает вход, ТВ сам ловит
 * подтверждение poll'ом [DeviceLoginPoll] и ставит сессию через [ApiTunnelController.refresh].
 *
 * Poll раз в interval (2..10 с), 429 — интервал +2 с (не больше 15), 410 или истечение кода —
 * перезапуск, подтверждение — refresh. Прочие ошибки не сбрасывают poll.
 */
@Composable
fun QrLoginPane(tunnel: ApiTunnelController, hint: TextStyle) {
    var login by remember { mutableStateOf<DeviceLogin?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // round++ рестартует запуск+цикл (перезапрос кода «Новый код» и авто-перезапуск по expired).
    var round by remember { mutableIntStateOf(0) }
    // Оставшиеся секунды до истечения кода — живой обратный отсчёт (ticker -1/с).
    var left by remember { mutableIntStateOf(0) }
    var approved by remember { mutableStateOf(false) }

    // Каждый новый round запрашивает новый код и заново запускает poll.
    LaunchedEffect(round) {
        // Clears the previous round's state so the UI falls back to the "getting code" text
        // instead of showing a stale code while the new request runs.
        login = null; error = null; approved = false
        val start = runCatching { tunnel.api.startDeviceLogin() }
        // On failure, login stays null and the effect ends, leaving only the error notice, whose
        // retry button increments round.
        start.exceptionOrNull()?.let { error = humanError(it.message) }
        val dl = start.getOrNull() ?: return@LaunchedEffect
        login = dl
        left = dl.expiresIn

        // A server interval of 1 becomes 2 and one of 30 becomes 10.
        var interval = dl.interval.coerceIn(2, 10)
        // The loop ticks every second so the countdown stays live, but it polls only every
        // interval ticks. With interval 3, ticks 1 and 2 skip, tick 3 polls and the counter
        // resets.
        var sinceEpoch = 0
        while (left > 0) {
            delay(1_000)
            left -= 1
            if (++sinceEpoch < interval) continue
            sinceEpoch = 0
            val poll = runCatching { tunnel.api.pollDeviceLogin(dl.code) }
            val ex = poll.exceptionOrNull()
            when {
                ex is ApiException && ex.status == 410 -> { round++; return@LaunchedEffect }
                // Backoff only grows within a round: starting from 10, repeated 429s give 12, 14,
                // then 15.
                ex is ApiException && ex.status == 429 ->
                    interval = (interval + 2).coerceAtMost(15) // 429: опрашиваем реже
                // The notice stays up, but polling continues; a later successful poll clears it.
                ex != null -> error = humanError(ex.message) // прочие ошибки: ждём следующий тик
                else -> {
                    error = null
                    val p = poll.getOrThrow()
                    // approved is set before refresh, so the pane already shows the confirmation
                    // row while the session is loaded.
                    if (p.loggedIn) { approved = true; tunnel.refresh(); return@LaunchedEffect }
                }
            }
        }
        // Reached only when left counts down to zero without approval.
        round++ // expired на клиенте → перезапуск цикла
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            tr("На телефоне откройте BAG → «Настройки» → «Подключить другое устройство» и наведите " +
                "камеру на код. Или введите код на zenridor.ru/tv."),
            style = hint,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))

        // A local copy lets the compiler smart-cast the delegated login property to non-null.
        val dl = login
        when {
            // Returning from Column also hides the error notice and the new-code button once
            // approved.
            approved -> { WaitRow(tr("Вход подтверждён, загружаем аккаунт…"), hint); return@Column }
            dl != null -> {
                // Нет QR — показываем ссылку для ручного ввода кода.
                if (dl.qr != null) BagQrCode(dl.qr) else {
                    Text(dl.url, style = hint, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(14.dp))
                Text(dl.code, style = TextStyle(color = BagColors.text, fontSize = 30.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 4.sp))
                Spacer(Modifier.height(6.dp))
                // For left = 125 this renders minutes 2 and seconds "05".
                Text(trf("Код действует ещё {m}:{s}", "m" to left / 60,
                    "s" to (left % 60).toString().padStart(2, '0')), style = hint)
                Spacer(Modifier.height(10.dp))
                WaitRow(tr("Жду подтверждения на телефоне…"), hint)
            }
            // With no code and an error set, this when draws nothing and the error block below
            // shows instead.
            error == null -> Text(tr("Получаем код…"), style = hint)
        }

        // This can appear together with the code when a single poll failed; retry discards that
        // code and requests a new one.
        error?.let {
            Spacer(Modifier.height(12.dp))
            BagNotice(it, BagColors.danger, BagIcons.XCircle,
                action = tr("Повторить"), onAction = { round++ })
        }
        // Перезапрос кода, пока ждём подтверждения.
        if (dl != null) {
            Spacer(Modifier.height(4.dp))
            BagTextButton(tr("Новый код"), onClick = { round++ })
        }
    }
}

/**
 * Spinner-plus-text row shared by the waiting and confirmed states.
 */
@Composable
private fun WaitRow(text: String, hint: TextStyle) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), color = BagColors.brand, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, style = hint)
    }
}
