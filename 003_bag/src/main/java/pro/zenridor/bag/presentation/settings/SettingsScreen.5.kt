package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.BagApiException
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

// Строка, копирующая значение по нажатию и кратко показывающая подтверждение.
@Composable
private fun CopyRow(title: String, value: String) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }

    // The effect is keyed on copied, so it runs again only when the flag changes. A second tap
    // while "copied" is shown keeps it true and does not restart the 1800 ms timer.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1800)
            copied = false
        }
    }

    BagRow(
        title = title,
        value = when {
            // The empty check comes before copied, so an empty value always shows a dash. The same
            // check leaves onClick null, so an empty string is never copied.
            value.isEmpty() -> "—"
            copied -> tr("Скопировано")
            else -> value
        },
        leading = {
            Icon(
                imageVector = Icons.Filled.ContentCopy,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        },
        trailing = { copyRowContent(value) },
        onClick = if (value.isEmpty()) null else {
            { clipboard.setText(AnnotatedString(value)); copied = true }
        },
    )
}

/** Читает черновик настроек из состояния. */
private fun readSettings(settingsState: MutableState<Settings?>): Settings? =
    settingsState.value

/** Сохраняет черновик настроек в состояние. */
internal fun writeSettings(settingsState: MutableState<Settings?>, s: Settings?) {
    settingsState.value = s
}

/** Читает текущие правила маршрутизации из состояния. */
private fun readSplit(splitState: MutableState<Split?>): Split? =
    splitState.value

/** Сохраняет текущие правила маршрутизации в состояние. */
internal fun writeSplit(splitState: MutableState<Split?>, s: Split?) {
    splitState.value = s
}

/** Читает загруженную информацию о политике из состояния. */
private fun readPolicy(policyState: MutableState<PolicyInfo?>): PolicyInfo? =
    policyState.value

/** Сохраняет загруженную информацию о политике в состояние. */
internal fun writePolicy(policyState: MutableState<PolicyInfo?>, p: PolicyInfo?) {
    policyState.value = p
}

/** Читает текст ошибки сохранения из состояния. */
private fun readError(errorState: MutableState<String?>): String? =
    errorState.value

/** Сохраняет текст ошибки сохранения в состояние. */
internal fun writeError(errorState: MutableState<String?>, e: String?) {
    errorState.value = e
}

/** Читает открытый лист редактирования (или null — закрыт). */
private fun readSheet(sheetState: MutableState<Sheet?>): Sheet? =
    sheetState.value

/** Сохраняет открытый лист редактирования в состояние (null — закрыть). */
private fun writeSheet(sheetState: MutableState<Sheet?>, s: Sheet?) {
    sheetState.value = s
}

/** Читает признак открытого листа выбора иконки. */
private fun readIconSheet(iconSheetState: MutableState<Boolean>): Boolean =
    iconSheetState.value

/** Сохраняет признак открытого листа выбора иконки. */
private fun writeIconSheet(iconSheetState: MutableState<Boolean>, sheet: Boolean) {
    iconSheetState.value = sheet
}

/** Читает заметку об иконке. */
private fun readIconNote(iconNoteState: MutableState<String?>): String? =
    iconNoteState.value

/** Сохраняет заметку об иконке. */
private fun writeIconNote(iconNoteState: MutableState<String?>, note: String?) {
    iconNoteState.value = note
}

/** Читает состояние туннеля. */
private fun readStatus(statusState: State<Status>): Status =
    statusState.value

/** Читает номер попытки. */
private fun readAttempt(attemptState: MutableState<Int>): Int =
    attemptState.value

/** Сохраняет номер попытки. */
private fun writeAttempt(attemptState: MutableState<Int>, n: Int) {
    attemptState.value = n
}

/** Применяет изменения: сразу в черновик, затем на сервер. */
private fun update(
    saver: Saver,
    settingsState: MutableState<Settings?>,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    u: SettingsUpdate,
) {
    // The change is merged into the draft at once, but only when a draft is loaded. A null draft
    // stays null until the server replies.
    settingsState.value?.let { settingsState.value = it.merged(u) }
    // On success the draft is replaced by the server's response, not kept as the local merge.
    saver.save(
        request = { tunnel.api.updateSettings(u) },
        onSaved = { settingsState.value = it },
        onError = {
            scope.launch {
                // The optimistic merge is rolled back by re-reading the server's settings. If that
                // read also fails, the merged draft stays on screen.
                runCatching { tunnel.api.getSettings() }.onSuccess { settingsState.value = it }
                // The error is set only after the re-read attempt, so it appears over the restored
                // values. A BagApiException shows its own message; any other failure shows the
                // generic text.
                errorState.value = if (it is BagApiException) it.message else tr("Не удалось сохранить")
            }
        },
    )
}

/** Меняет транспорт. */
private fun applyTunnel(
    saver: Saver,
    settingsState: MutableState<Settings?>,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    f: Tunnel,
) {
    // Only tunnelFamily is set in the update, so the merge and the request change nothing else.
    update(saver, settingsState, tunnel, scope, errorState, SettingsUpdate(tunnelFamily = f))
}

/** Читает признак «идёт запрос». */
private fun readAsking(askingState: MutableState<Boolean>): Boolean =
    askingState.value

/** Сохраняет признак «идёт запрос». */
private fun writeAsking(askingState: MutableState<Boolean>, asking: Boolean) {
    askingState.value = asking
}

/** Читает признак открытого окна подтверждения. */
private fun readConfirm(confirmState: MutableState<Boolean>): Boolean =
    confirmState.value

/** Сохраняет признак открытого окна подтверждения. */
internal fun writeConfirm(confirmState: MutableState<Boolean>, confirm: Boolean) {
    confirmState.value = confirm
}

/** Читает признак «свой». */
internal fun readOwn(ownState: MutableState<Boolean>): Boolean =
    ownState.value

/** Сохраняет признак «свой». */
private fun writeOwn(ownState: MutableState<Boolean>, own: Boolean) {
    ownState.value = own
}

/** Читает признак «идёт сброс». */
private fun readBusy(busyState: MutableState<Boolean>): Boolean =
    busyState.value

/** Сохраняет признак «идёт сброс». */
internal fun writeBusy(busyState: MutableState<Boolean>, busy: Boolean) {
    busyState.value = busy
}

/** Читает признак завершённого сброса. */
private fun readDone(doneState: MutableState<Boolean>): Boolean =
    doneState.value

/** Сохраняет признак завершённого сброса. */
internal fun writeDone(doneState: MutableState<Boolean>, done: Boolean) {
    doneState.value = done
}

/** Читает текст ошибки сброса. */
private fun readResetError(errorState: MutableState<String?>): String? =
    errorState.value

/** Сохраняет текст ошибки сброса. */
internal fun writeResetError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}
