package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.components.BagDialog
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagTone
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun ResetBlock(tunnel: ApiTunnelController, prefs: UiPrefs, onDone: () -> Unit) {
    val confirm = remember { mutableStateOf(false) }
    val own = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Clears the "done" state a short while after a successful reset.
    LaunchedEffect(done.value) {
        if (done.value) {
            delay(2500L)
            done.value = false
        }
    }
    BagGroup(
        title = "СБРОС".tr(),
        icon = BagIcons.Refresh,
        rows = listOf {
            BagSettingRow(
                icon = BagIcons.Refresh,
                title = "Сбросить настройки".tr(),
                subtitle = when {
                    done.value -> "Готово. Все настройки восстановлены".tr()
                    else -> "Вернуть всё к начальным настройкам".tr()
                },
                badge = null,
                chevron = true,
                warning = true,
                switchValue = null,
                onSwitch = null,
                onClick = {
                    done.value = false
                    error.value = null
                    confirm.value = true
                },
            )
        },
    )
    if (confirm.value) {
        BagDialog(
            tone = BagTone.Warning,
            title = "Сбросить настройки?".tr(),
            body = "Все настройки вернутся к начальным. Вход в аккаунт останется.".tr(),
            confirmLabel = "Сбросить".tr(),
            onConfirm = remember(scope, tunnel, prefs, onDone) {
                {
                    scope.launch {
                        busy.value = true
                        error.value = null
                        // Any failing step stops the rest and is reported in the dialog; steps
                        // already done stay done.
                        val result = runCatching {
                            tunnel.deleteExclusions()
                            prefs.clearAll()
                            sanitizeAppBypassProxy()
                            // Runs after clearAll, so the split is rebuilt from the cleared
                            // appBypassIntent, with no exclusions.
                            applyPerAppSplit(AppBypassStore.reconcile(resolveEffectiveBypassApps(prefs.appBypassIntent), AppBypassStore.selected()), excludes = emptyList<AppBypassStore.AppOption>())
                        }
                        // Cleared before the branch so the dialog becomes usable again on both
                        // success and failure.
                        busy.value = false
                        if (result.isSuccess) {
                            // The dialog closes only on success, before onDone runs.
                            confirm.value = false
                            done.value = true
                            onDone()
                        } else {
                            // Keeps the dialog open; the generic text is used only when the
                            // exception has no message.
                            error.value = result.exceptionOrNull()?.message ?: "Не удалось сбросить".tr()
                        }
                    }
                }
            },
            onDismiss = remember {
                { confirm.value = false }
            },
            icon = BagIcons.Refresh,
            busy = busy.value,
            error = error.value,
            detailsContent = {
                DualCloseCheckbox(checked = own.value, onCheckedChange = { own.value = it })
            },
        )
    }
}
