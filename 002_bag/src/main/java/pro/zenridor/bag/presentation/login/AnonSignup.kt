/*
 * Renders a two-step sign-up form that uses a generated access key and never asks for an email
 * address. While key is null, the user must turn on the agreement switch before the create button
 * is enabled. That button calls createAccessKey, which receives a setter for key. Once key holds a
 * value, the same pane shows the key's words numbered, offers clipboard copy, and enables login
 * only after the "saved" switch is on. Both actions go through runBusy and share one busy flag and
 * one error slot, which is shown under whichever step is active.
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

/** Анонимная регистрация по секрет-ключу + вход по секрет-ключу (без почты). */
@Composable
fun AnonSignupPane(tunnel: ApiTunnelController, hint: androidx.compose.ui.text.TextStyle) {
    // Used only in the first step, where it enables the create button.
    var agreed by remember { mutableStateOf(false) }
    // Null selects the first step. Nothing in this file sets it back to null, so once a key
    // arrives the pane stays on the second step.
    var key by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf(false) }
    // Changes only the label of the copy button. It never reverts to false while this composition
    // remembers it.
    var copied by remember { mutableStateOf(false) }
    // A single flag shared by the create and login buttons, so runBusy will not start one run
    // while the other is still in flight.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current

    Column(Modifier.fillMaxWidth()) {
        // A local copy is needed because key is a delegated property and cannot be smart-cast. The
        // else branch can then use k as a non-null String.
        val k = key
        if (k == null) {
            Text(
                tr("Без почты и пароля. Вход только по ключу из 12 слов."),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center, style = hint,
            )
            Spacer(Modifier.height(14.dp))
            BagRow(
                tr("Я понимаю: потеряю ключ — потеряю аккаунт"),
                trailing = { BagSwitch(agreed, onChange = { agreed = it }) },
                onClick = { agreed = !agreed },
            )
            Spacer(Modifier.height(12.dp))
            // If createAccessKey throws before calling the setter, key stays null and the error
            // appears under this step.
            BagButton(tr("Создать ключ доступа"),
                onClick = { runBusy(scope, busy, { busy = it }, { err = it }) { createAccessKey(tunnel, { key = it }) } },
                enabled = agreed, busy = busy)
        } else {
            BagNotice(tr("Сохраните ключ. Восстановить его нельзя."), tone = BagColors.warn, icon = BagIcons.Warning)
            Spacer(Modifier.height(12.dp))
            BagCard(Modifier.fillMaxWidth()) {
                FlowRow(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Splits on single spaces and numbers each word from one. For example, "a b c"
                    // yields "1. a", "2. b" and "3. c". Two adjacent spaces would produce an empty
                    // entry.
                    k.split(" ").forEachIndexed { i, w ->
                        Text("${i + 1}. $w", style = TextStyle(color = BagColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
            // Copies the whole key string exactly as stored, not the numbered words on screen.
            BagTextButton(
                if (copied) tr("Скопировано") else tr("Скопировать ключ"),
                onClick = { clip.setText(AnnotatedString(k)); copied = true },
            )
            Spacer(Modifier.height(6.dp))
            BagRow(
                tr("Ключ сохранён"),
                trailing = { BagSwitch(saved, onChange = { saved = it }) },
                onClick = { saved = !saved },
            )
            Spacer(Modifier.height(12.dp))
            // Passes the captured k, so login uses the same key that is displayed.
            BagButton(tr("Войти"),
                onClick = { runBusy(scope, busy, { busy = it }, { err = it }) { loginWithKey(tunnel, k) } },
                enabled = saved, busy = busy)
        }
        // Placed outside both branches, so an error from either step shows under the current
        // step's controls.
        err?.let { Spacer(Modifier.height(12.dp)); BagNotice(it, tone = BagColors.danger, icon = BagIcons.XCircle) }
    }
}

/** Runs [block] in [scope] unless a previous run is still busy; failures end up in the error state. */
private fun runBusy(
    scope: kotlinx.coroutines.CoroutineScope,
    isBusy: Boolean,
    setBusy: (Boolean) -> Unit, setErr: (String?) -> Unit,
    block: suspend () -> Unit,
) {
    // isBusy is read from the state when the tap happens, so this guard catches any tap made
    // after setBusy(true).
    if (isBusy) return
    // setBusy(true) runs before launch, so a second tap landing before the coroutine starts already
    // sees busy == true and cannot start a second run. Errors are
    // cleared at the start of each attempt, and busy is reset even when block throws, because
    // runCatching swallows the failure.
    setBusy(true)
    // The old error is cleared only when the coroutine starts, not at the tap. The failure's
    // message may be null and is passed through humanError before it is stored.
    scope.launch { setErr(null); runCatching { block() }.onFailure { setErr(it.message.humanError()) }; setBusy(false) }
}
