/*
 * Shows a Compose screen for editing the tunnel's IP overrides: it loads the current list once,
 * accepts override text that is typed, pasted or picked from a file, sends that text for import,
 * and offers a two-step clear. All screen state lives in MutableState holders created with
 * remember. The composable reads and writes them through delegated vars, while the import,
 * file-pick and clear helpers receive the holders themselves so their coroutines can write results
 * back and trigger recomposition. Coroutines run in the composition-bound scope, so they are
 * cancelled when the screen leaves composition.
 */
package pro.zenridor.bag.presentation.overrides

import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.IpOverride
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.presentation.LeaveGuard
import pro.zenridor.bag.tunnel.ApiTunnelController
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect

/**
 * IP overrides editor: lists the current overrides, imports new ones and clears them all.
 *
 * [onDone] is called when the user closes the completion notice.
 */
@Composable
fun OverridesScreen(tunnel: ApiTunnelController, device: DevicePermissions, onDone: () -> Unit = {}) {
    // Each value is kept both as a holder and as a delegated var: the var is used inside this
    // composable, and the holder is what gets passed to the suspend helpers below.
    val listState = remember { mutableStateOf<List<IpOverride>>(emptyList()) }
    var list by listState
    val textState = remember { mutableStateOf("") }
    var text by textState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val doneState = remember { mutableStateOf<String?>(null) }
    var done by doneState
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    // While the clear confirmation is shown, system Back dismisses it instead of leaving the screen.
    BackStep(enabled = confirmClear, onBack = { confirmClear = false })
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition. A failure leaves the list empty and shows the converted message instead.
    LaunchedEffect(Unit) {
        try {
            list = tunnel.api.overrides()
        } catch (t: Throwable) {
            error = humanError(t.message)
        }
    }

    Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
        .verticalScroll(rememberScrollState())) {
        Text(tr("Свои IP-адреса серверов, если обычные недоступны. Подойдут строки «имя адрес», файл hosts или JSON."),
            modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 12.dp), style = BagTypography.hint)
        // Whitespace-only text counts as nothing to lose, matching the import button's enabled
        // rule below.
        LeaveGuard(dirty = text.isNotBlank())
        // Editing clears any success notice so it no longer describes text that has since changed.
        BagField(text, { text = it; done = null }, placeholder = "server.example 203.0.113.7",
            label = tr("Переопределения"), modifier = Modifier.fillMaxWidth(),
            singleLine = false, minLines = 3, maxLines = 8)
        // When the clipboard holds no text, getText returns null and the field is left as it was;
        // otherwise the field's whole content is replaced, not appended to.
        BagTextButton(tr("Вставить из буфера"),
            { clipboard.getText()?.text?.let { text = it } })
        // The file button appears only when the device reports that it can pick files.
        if (device.canPickFile) {
            BagTextButton(tr("Импортировать файл"), {
                scope.launch { pickOverrideFile(device, textState, doneState) }
            })
        }
        Spacer(Modifier.height(4.dp))
        BagButton(tr("Импортировать"),
            { scope.launch { importOverrides(tunnel, errorState, textState, listState, doneState) } },
            enabled = text.isNotBlank())

        // Only the success notice carries an action, which calls onDone; the error notice below
        // has none.
        done?.let { Spacer(Modifier.height(10.dp)); BagNotice(it, BagColors.teal, BagIcons.CheckCircle, tr("Готово"), onDone) }
        error?.let { Spacer(Modifier.height(10.dp)); BagNotice(it, BagColors.danger, BagIcons.XCircle) }

        Spacer(Modifier.height(16.dp))
        if (list.isEmpty()) {
            Text(tr("Переопределений нет"), modifier = Modifier.padding(4.dp), style = BagTypography.label)
        } else {
            BagGroup("", rows = list.map { o -> @Composable { BagRow(o.host, o.ips.joinToString(", ")) } })

            Spacer(Modifier.height(12.dp))
            // Clearing takes two taps: the first tap only sets confirmClear, and the actual clear
            // runs from the warning notice's action. The clear controls exist only while the list
            // is non-empty.
            if (confirmClear) {
                BagNotice(tr("Удалить все переопределения? Серверы снова будут по адресам из DNS."), BagColors.warn, BagIcons.Warning,
                    tr("Удалить"),
                    { scope.launch { clearOverrides(tunnel, listState, confirmClearState, doneState, errorState) } })
                BagTextButton(tr("Отмена"), { confirmClear = false })
            } else {
                BagTextButton(tr("Удалить все переопределения"), { confirmClear = true }, color = BagColors.danger)
            }
            Text(tr("Применится при следующем подключении."),
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 0.dp), style = BagTypography.hint)
        }
    }
}
