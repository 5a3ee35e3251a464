/*
 * Compose screen that collects a problem description, an optional contact and a log toggle, then
 * sends them through the tunnel's API. All form state lives in remembered variables local to the
 * composition. The send button launches a coroutine that marks the screen busy, calls bugReport
 * and stores either the result or a readable error. What is drawn depends on that result: a sent
 * report replaces the form with a thank-you notice, while an unsent one keeps the form and adds a
 * copy-to-clipboard notice.
 */
package pro.zenridor.bag.presentation.bugreport

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.BugRequest
import pro.zenridor.bag.data.api.BugResult
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.LeaveGuard
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Bug report form: sends the description, an optional contact and, if enabled,
 * the connection log through the API. If the site rejects the report, it can be
 * copied to the clipboard instead.
 */
@Composable
fun BugReportScreen(tunnel: ApiTunnelController, onDone: () -> Unit = {}) {
    var text by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var withLogs by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    // Holds the last API result; null before any send, sent=false keeps the form with the copy
    // fallback, sent=true switches to the success view.
    var report by remember { mutableStateOf<BugResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only changes the copy button's label; it is reset on every new send so a fresh report never
    // starts out marked as copied.
    var copied by remember { mutableStateOf(false) }
    // Scope belongs to this composition, so a request still running is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(tr("Опишите, что случилось. Журнал подключения приложим сами, без паролей и адресов сайтов."), style = BagTypography.hint, modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 12.dp))

        // Non-null only when a report exists and was accepted; a null report or one with
        // sent=false falls through to the form branch.
        val success = report?.takeIf { it.sent }
        if (success != null) {
            // An empty id from the server gives the plain thank-you text instead of one with an
            // empty number.
            BagNotice(
                if (success.id.isNotEmpty()) trf("Отправлено. Номер обращения: {id}. Спасибо!", "id" to success.id) else tr("Отправлено. Спасибо!"),
                BagColors.teal, BagIcons.CheckCircle)
            Spacer(Modifier.height(16.dp))
            BagButton(tr("Готово"), onDone)
        } else {
            // The guard flag is true once either field holds non-whitespace text; it is not
            // composed in the success branch.
            LeaveGuard(text.isNotBlank() || contact.isNotBlank())
            BagField(
                value = text, onValueChange = { text = it },
                label = tr("Что случилось"),
                singleLine = false,
                minLines = 4, maxLines = 10, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            BagField(
                value = contact, onValueChange = { contact = it },
                label = tr("Как с вами связаться (необязательно)"),
                placeholder = tr("Telegram или почта"),
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(16.dp))
            BagGroup(
                header = tr("ЧТО ПРИЛОЖИТЬ"),
                items = listOf({
                    // The trailing switch and the row toggle both write the same withLogs value,
                    // so tapping either one keeps the two in step.
                    BagRow(
                        title = tr("Журнал и диагностика"),
                        subtitle = tr("Последние события подключения, без секретов"),
                        leading = { BagIcon(BagIcons.FileText) },
                        trailing = { BagSwitch(withLogs, onCheckedChange = { withLogs = it }) },
                        toggle = toggleOf(withLogs) { withLogs = it },
                    )
                }),
            )

            Spacer(Modifier.height(16.dp))
            // Shown until the next send attempt, which clears it before calling the API.
            error?.let {
                BagNotice(it, BagColors.danger, BagIcons.XCircle)
                Spacer(Modifier.height(12.dp))
            }
            // The site didn't take it — offer the report text so the user can
            // copy it and send it to support.
            report?.takeIf { !it.sent }?.let { r ->
                BagNotice(
                    tr("Сайт не принял отчёт. Скопируйте его и отправьте в поддержку."),
                    BagColors.warn, BagIcons.Warning,
                    action = if (copied) tr("Скопировано") else tr("Скопировать отчёт"),
                    onClick = {
                        clipboard.setText(AnnotatedString(r.report))
                        copied = true
                    },
                )
                Spacer(Modifier.height(12.dp))
            }

            BagButton(
                text = tr("Отправить"),
                onClick = {
                    scope.launch {
                        // Clearing the old error and copied label first means stale messages
                        // vanish as soon as a new attempt starts.
                        busy = true; error = null; copied = false
                        // Any exception from the call becomes a human-readable message in error
                        // instead of propagating out of the coroutine.
                        runCatching {
                            // Text and contact are trimmed at send time, and withLogs is read as
                            // it stands when the button is pressed.
                            tunnel.api.bugReport(
                                BugRequest(text = text.trim(), contact = contact.trim(), logs = withLogs)
                            )
                        }.onSuccess { report = it }
                            .onFailure { e -> error = humanError(e.message) }
                        // Runs after both success and failure, so the loading state ends either
                        // way.
                        busy = false
                    }
                },
                enabled = text.isNotBlank(), loading = busy,
            )
        }
    }
}
