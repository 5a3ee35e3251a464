/*
 * Private composables for the settings screen's account, policy and copy sections, plus helpers
 * that apply or recover from a settings update. Each block keeps its dialog and busy flags in
 * remembered MutableState, so only that block recomposes when a flag changes. LogoutBlock also
 * watches the tunnel's status flow. Account actions run in a coroutine from
 * rememberCoroutineScope, calling the ApiTunnelController first and then clearing UiPrefs. The
 * update helpers share a MutableState<Settings> owned by the caller: success stores the returned
 * value, while failure shows the error and then reloads settings from the tunnel.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun ResetBlock(tunnel: ApiTunnelController, prefs: UiPrefs, onDone: () -> Unit) {
    // The selected resolver id lives only in this block's remembered state and starts at 0. Each
    // pick replaces it and recomposes the picker with the new value.
    val ownState = remember { mutableStateOf(0) }

    Grouped {
        BagCard(Modifier.fillMaxWidth()) {
            DefaultDnsPicker(
                value = ownState.value,
                options = RESOLVER_OPTIONS,
            ) { id -> ownState.value = id }
        }
    }
}

@Composable
private fun LogoutBlock(
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
) {
    val scope = rememberCoroutineScope()
    // confirmState opens the dialog and deletingState chooses between deleting and logging out.
    // busyState marks a request in flight, and errorState holds the text shown inside the dialog.
    val confirmState = remember { mutableStateOf(false) }
    val deletingState = remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Status is null until the flow has a value, and until then neither email row is drawn. The
    // two account rows below are shown either way.
    val status: Status? by tunnel.status.collectAsState()
    Grouped {
        status?.let { s ->
            if (s.email.isNotEmpty()) {
                BagRow(
                    title = tr("Почта"),
                    detail = s.email,
                    leading = { BagIcon(BagIcons.Email, size = 19.dp) },
                )
            } else {
                BagRow(
                    title = tr("Привязать почту"),
                    detail = null,
                    leading = { BagIcon(BagIcons.Email, size = 19.dp) },
                    trailing = { BagIcon(BagIcons.Chevron, size = 16.dp) },
                    onClick = { openUrl("https://vpn-provider.example") },
                )
            }
        }
        // Both account rows share one dialog. Each click sets deletingState before opening it and
        // clears any stale error, so the dialog opens with matching text and no leftover message.
        BagRow(
            title = tr("Выйти из аккаунта"),
            detail = null,
            leading = { BagIcon(BagIcons.Logout, size = 19.dp) },
            onClick = { deletingState.value = false; confirmState.value = true; errorState.value = null },
            color = BagColors.danger,
        )
        BagRow(
            title = tr("Удалить аккаунт"),
            detail = null,
            leading = { BagIcon(BagIcons.Trash, size = 19.dp) },
            onClick = { deletingState.value = true; confirmState.value = true; errorState.value = null },
            color = BagColors.danger,
        )
    }

    if (confirmState.value) {
        // While busy, dismiss and repeated confirm taps are ignored, so the dialog cannot close or
        // start a second request in the middle of a call.
        ConfirmDialog(
            title = if (deletingState.value) tr("Удалить аккаунт?") else tr("Выйти из аккаунта?"),
            body = if (deletingState.value) {
                tr("Аккаунт будет забронирован на месяц. Входящие звонки на ваш номер будут отклоняться, а сами — тарифицированы пирами. Восстановить можно снова тем же способом входа.")
            } else {
                tr("Восстановить входом по номеру или почте.")
            },
            confirmLabel = if (deletingState.value) tr("Удалить") else tr("Выйти"),
            error = errorState.value,
            busy = busyState.value,
            onDismiss = { if (!busyState.value) confirmState.value = false },
            onConfirm = {
                if (!busyState.value) {
                    scope.launch {
                        busyState.value = true
                        try {
                            // The steps run in order: the server call, then disconnect, then
                            // clearing prefs. If any step throws, the later steps are skipped and
                            // the dialog stays open with the humanError text.
                            if (deletingState.value) tunnel.deleteAccount() else tunnel.logout()
                            tunnel.disconnect()
                            prefs.clear()
                        } catch (e: Throwable) {
                            errorState.value = humanError(e.message)
                        } finally {
                            // finally clears busy after both success and failure, so dismiss and
                            // confirm are accepted again.
                            busyState.value = false
                        }
                    }
                }
            }
        )
    }
}

@Composable
private fun PolicyCard(p: PolicyInfo, onReset: () -> Unit) {
    val askState = remember { mutableStateOf(false) }
    Grouped {
        // Число доменов и подсетей, которые идут мимо туннеля.
        val direct = p.domains.size + p.cidrs.size
        // Example: 3 domains and 2 subnets give 5, which is passed to plural with three word
        // forms. At 0 the row has no detail. An empty note falls back to the default title.
        BagRow(
            title = p.note.ifEmpty { tr("BAG подобрал настройки для вашей сети") },
            detail = if (direct > 0) {
                plural(direct, "сайт напрямую", "сайта напрямую", "сайтов напрямую")
            } else {
                null
            },
            leading = { BagIcon(BagIcons.Route, size = 19.dp) },
        )
    }
    Grouped {
        BagRow(
            title = tr("Вернуть рекомендованные"),
            detail = null,
            leading = { BagIcon(BagIcons.Refresh, size = 19.dp) },
            trailing = { BagIcon(BagIcons.Chevron, size = 16.dp) },
            onClick = { askState.value = true },
        )
    }
    // A reset needs confirmation. Confirming closes the dialog first and then calls onReset.
    if (askState.value) {
        PolicyResetDialog(
            onDismiss = { askState.value = false },
            onConfirm = { askState.value = false; onReset() },
        )
    }
}

@Composable
private fun PolicyResetDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    ConfirmDialog(
        title = tr("Вернуть рекомендованные?"),
        body = tr("Отклоним все маршруты на прямое соединение."),
        confirmLabel = tr("Вернуть"),
        confirmAccent = BagColors.accent,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}

/** Строка «название · значение с копированием». */
@Composable
private fun CopyRow(title: String, value: String) {
    val clip = LocalClipboardManager.current
    // Clicking copies the value even when it is empty, but the copy icon is drawn only for a
    // non-empty value.
    BagRow(title = title, detail = value, onClick = { clip.setText(AnnotatedString(value)) }, trailing = {
        if (value.isNotEmpty()) {
            val icon = BagIcons.Copy
            BagIcon(icon, size = 18.dp, tint = BagColors.hint)
        }
    })
}

@Composable
private fun StateCaNotice(device: DevicePermissions, fromService: List<String>) {
    // An empty list draws nothing, not even the card.
    if (fromService.isEmpty()) return
    BagCard(Modifier.fillMaxWidth()) {
        // Сообщения сервиса выводятся на языке интерфейса.
        Text(
            fromService.joinToString("\n") { tr(it) },
            color = BagColors.fg2, fontSize = 12.sp, lineHeight = 16.sp,
        )
    }
}

/** Сохраняет настройки, которые вернуло успешное обновление. */
private fun onSettingsUpdated(settingsState: MutableState<Settings>, it: Settings) {
    settingsState.value = it
}

/** Показывает ошибку обновления и заново загружает настройки. */
private fun onSettingsUpdateFailed(
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    tunnel: ApiTunnelController,
    settingsState: MutableState<Settings>,
    it: Throwable,
) {
    // The error is set before the reload starts, so it stays visible while settings are fetched.
    // If the reload also fails, this message is the only feedback.
    errorState.value = humanError(it.message)
    scope.launch { reloadSettings(tunnel, settingsState) }
}

private suspend fun reloadSettings(
    tunnel: ApiTunnelController,
    settingsState: MutableState<Settings>,
) {
    try {
        // If the call fails, settingsState keeps its current value.
        settingsState.value = tunnel.getSettings()
    } catch (_: Throwable) {
        // ошибка обновления уже показана
    }
}
