/*
 * Builds a settings group with a single reset row and a confirmation dialog. Tapping the row opens
 * the dialog. Confirming resets the tunnel's settings, optionally including the owner, and then
 * the local UI prefs, on a coroutine tied to this composition. Flags held in remembered state
 * drive the row subtitle and the dialog's busy and error display.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
private fun ResetBlock(
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
    onDone: () -> Unit,
) {
    val confirming = remember { mutableStateOf(false) }
    // Set back to false on every row tap, so the owner toggle from an earlier dialog never carries
    // over into a new one.
    val wipeOwner = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    // Cleared only when a new attempt starts, so a failure message outlives the dialog being
    // dismissed.
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // После «Готово» сбрасываем надпись через 2.5 с.
    LaunchedEffect(done.value) {
        if (done.value) {
            delay(2500)
            done.value = false
        }
    }

    BagGroup(
        title = tr("СБРОС"),
        rows = listOf {
            BagRow(
                title = tr("Сбросить настройки"),
                subtitle =
                    when {
                        // Priority is error, then done, then the default hint, so a stale failure
                        // hides "Готово" until the next attempt.
                        error.value != null -> error.value!!
                        done.value -> tr("Готово")
                        else -> tr("Вернуть по умолчанию, не выходя из аккаунта")
                    },
                leading = { BagRowIcon(BagIcons.History) },
                onClick = {
                    wipeOwner.value = false
                    confirming.value = true
                },
            )
        },
    )

    if (confirming.value) {
        BagDialog(
            tone = BagTone.Warning,
            title = tr("Сбросить настройки?"),
            message =
                tr(
                    "Вернутся исходные: защита, сайты и приложения мимо туннеля, игровой режим, DNS, " +
                        "протокол, вид окна. Вход в аккаунт останется.",
                ),
            confirmLabel = tr("Сбросить"),
            onConfirm = {
                scope.launch {
                    // The busy flag is passed to the dialog for the whole attempt, and error is
                    // cleared first so an old message does not show during a retry.
                    busy.value = true
                    error.value = null
                    // runCatching stops at the first throw. If the tunnel reset fails, prefs stay
                    // untouched. If prefs.reset fails, the tunnel reset has already happened.
                    runCatching {
                        tunnel.resetSettings(wipeOwner.value)
                        prefs.reset()
                    }.onSuccess {
                        confirming.value = false
                        done.value = true
                        onDone()
                    }.onFailure { error.value = it.desc() }
                    // Runs after both success and failure, so the dialog never stays stuck in the
                    // busy state.
                    busy.value = false
                }
            },
            onDismiss = { confirming.value = false },
            icon = BagIcons.Refresh,
            busy = busy.value,
            error = error.value,
            extra = {
                BagRow(
                    title = tr("Также сбросить владельца"),
                    subtitle = tr("Следующий вход пройдёт OOBE заново"),
                    onClick = { wipeOwner.value = !wipeOwner.value },
                    trailing = { BagSwitch(wipeOwner.value, { wipeOwner.value = it }) },
                )
            },
        )
    }
}
