/*
 * Renders a two-phase anonymous sign-up pane that runs entirely on local Compose state. While
 * words is null, the user must turn on the agreement switch before the create button calls
 * tunnel.api.signupAnon(). A non-null result swaps in a second phase: a numbered word list, a copy
 * action, and a saved switch that enables the login button. Both network calls go through the
 * local run helper, which serialises them with busy and shows any thrown error at the bottom of
 * the pane.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Анонимная регистрация: после согласия создаём ключ из 12 слов, показываем его,
 * просим подтвердить, что ключ сохранён, и входим по нему.
 */
@Composable
fun AnonSignupPane(tunnel: ApiTunnelController, hint: TextStyle) {
    var agreed by remember { mutableStateOf(false) }
    // Once signupAnon() sets this, nothing in the pane clears it, so the pane never goes back to
    // the first phase.
    var words by remember { mutableStateOf<String?>(null) }   // null до создания
    var saved by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Drops any call made while busy is true, so a second tap cannot start a parallel request.
    // Both buttons also show loading while busy.
    fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            // The old error is cleared before each attempt, so a message that is still showing
            // belongs to the latest failure.
            error = null
            // Any Throwable is caught here, and its message is passed through humanError. This
            // keeps a failed request from escaping the coroutine, and busy still resets on the
            // next line.
            try { block() } catch (e: Throwable) { error = humanError(e.message) }
            busy = false
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // A local copy lets the compiler smart-cast the delegated state to non-null inside the
        // else branch.
        val w = words
        if (w == null) {
            Text(
                tr("Без почты и пароля. Вход только по ключу из 12 слов."),
                Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = hint,
            )
            Spacer(Modifier.height(14.dp))
            BagRow(
                tr("Я понимаю: потеряю ключ — потеряю аккаунт"), null, trailing = {
                    BagSwitch(agreed, onCheckedChange = { agreed = it })
                }, onClick = { agreed = !agreed },
            )
            Spacer(Modifier.height(12.dp))
            // The returned key string goes straight into words. That state change is what triggers
            // recomposition into the second phase.
            BagButton(tr("Создать ключ доступа"), { run { words = tunnel.api.signupAnon() } }, enabled = agreed, loading = busy)
        } else {
            BagNotice(tr("Сохраните ключ. Восстановить его нельзя."), BagColors.warn, BagIcons.Warning)
            Spacer(Modifier.height(12.dp))
            BagCard(Modifier.fillMaxWidth()) {
                FlowRow(
                    Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Words are split on single spaces and numbered from one. For example, "alpha
                    // beta" is shown as "1. alpha" and "2. beta".
                    w.split(" ").forEachIndexed { i, ww ->
                        Text("${i + 1}. $ww", style = TextStyle(BagColors.text, 15.sp, FontWeight.SemiBold))
                    }
                }
            }
            // After the first copy, copied stays true, so the label keeps reading as copied for as
            // long as this state lives.
            BagTextButton(if (copied) tr("Скопировано") else tr("Скопировать ключ"), {
                clipboard.setText(AnnotatedString(w)); copied = true
            })
            Spacer(Modifier.height(6.dp))
            BagRow(
                tr("Ключ сохранён"), null, trailing = { BagSwitch(saved, onCheckedChange = { saved = it }) },
                onClick = { saved = !saved },
            )
            Spacer(Modifier.height(12.dp))
            // Logs in with the same string that was displayed and copied. The button stays
            // disabled until the user marks the key as saved.
            BagButton(tr("Войти"), { run { loginAndRefresh(tunnel, w) } }, enabled = saved, loading = busy)
        }
        // The error notice sits below whichever phase is showing and disappears only when the next
        // run clears it.
        error?.let { Spacer(Modifier.height(12.dp)); BagNotice(it, BagColors.danger, BagIcons.XCircle) }
    }
}
