/*
 * Holds the settings screen's row contents and action callbacks. The logout and delete-account
 * rows share the deleting, confirm and error states: each row opens the same confirmation, and the
 * confirm handler reads deleting to choose between plain logout and deleting the account on the
 * server first. The policy card's reset row opens a prompt through ask. The prompt's confirm
 * action closes it, then runs the caller's reset. The settings-update callbacks either store the
 * new settings and refresh the policy, or show the error and reload settings from the tunnel.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun LogoutBlockLambda15(deleting: MutableState<Boolean>, confirm: MutableState<Boolean>, error: MutableState<String?>) {
            // Opens the shared confirmation with deleting cleared, so confirming only logs out;
            // any earlier error message is removed.
            BagRow(
                title = tr("Выйти из аккаунта"),
                subtitle = null,
                onClick = { deleting.value = false; confirm.value = true; error.value = null },
                titleColor = BagColors.Danger,
                leading = { SettingsIcon(BagIcons.Bag) },
            )
}

@Composable
private fun LogoutBlockLambda16(deleting: MutableState<Boolean>, confirm: MutableState<Boolean>, error: MutableState<String?>) {
            // Opens the same confirmation with deleting set to true, so the confirm handler calls
            // deleteMe before logging out.
            BagRow(
                title = tr("Удалить аккаунт"),
                subtitle = null,
                onClick = { deleting.value = true; confirm.value = true; error.value = null },
                titleColor = BagColors.Danger,
                leading = { SettingsIcon(BagIcons.Trash) },
            )
}

private fun LogoutBlockLambda17(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, tunnel: ApiTunnelController, prefs: UiPrefs, deleting: MutableState<Boolean>) {
                // Ignores taps while a request runs; busy is set before the coroutine starts, so a
                // second tap right away already returns here.
                if (busy.value) return
                busy.value = true
                scope.launch {
                    error.value = null
                    // If deleteMe throws, prefs.logout is skipped, so the local session stays and
                    // only the error is shown.
                    runCatching {
                        if (deleting.value) {
                            val api = BagHttp.client(tunnel, prefs)
                            api.deleteMe()
                        }
                        prefs.logout()
                    }.onFailure { error.value = humanError(it.message) }
                    // Runs after success and after failure alike, because onFailure only records
                    // the message and does not rethrow.
                    busy.value = false
                }
}

// Restarts LogoutBlock when its recompose scope is invalidated.
@Composable
private fun LogoutBlockLambda19(tunnel: ApiTunnelController, prefs: UiPrefs) {
            LogoutBlock(tunnel, prefs)
}

@Composable
private fun PolicyCardLambda4(ask: MutableState<Boolean>) {
        BagRow(
            title = tr("Вернуть рекомендованные"),
            subtitle = null,
            onClick = { ask.value = true },
            leading = { SettingsIcon(BagIcons.Revert) },
            trailing = { SettingsIcon(BagIcons.Chevron) },
        )
}

/**
 * Closes the prompt before the reset runs.
 */
private fun PolicyCardLambda6(onReset: () -> Unit, ask: MutableState<Boolean>) {
            ask.value = false
            onReset()
}

// Restarts PolicyCard when its recompose scope is invalidated.
@Composable
private fun PolicyCardLambda8(p: PolicyInfo, onReset: () -> Unit) {
            PolicyCard(p, onReset)
}

// Restarts StateCaNotice when its recompose scope is invalidated.
@Composable
private fun StateCaNoticeLambda7(device: DevicePermissions, fromService: List<String>) {
                StateCaNotice(device, fromService)
}

private fun StateCaNoticeLambda8(text: String): String = tr(text)

// Restarts StateCaNotice when its recompose scope is invalidated.
@Composable
private fun StateCaNoticeLambda10(device: DevicePermissions, fromService: List<String>) {
            StateCaNotice(device, fromService)
}

// Restarts CopyRow when its recompose scope is invalidated.
@Composable
private fun CopyRowLambda6(title: String, value: String) {
            CopyRow(title, value)
}

/**
 * Shows the saved settings at once and clears any old error; the policy is fetched again in its
 * own coroutine without holding up the settings.
 */
private fun SettingsScreenUpdateLambda40(scope: CoroutineScope, settingsState: MutableState<Settings>, errorState: MutableState<String?>, tunnel: ApiTunnelController, policyState: MutableState<PolicyInfo?>, settings: Settings) {
                        settingsState.value = settings
                        errorState.value = null
                        scope.launch { policyState.value = tunnel.policy() }
}

/**
 * Shows the failure, then replaces the local settings with whatever tunnel.settings() returns, so
 * the screen shows the tunnel's values rather than the rejected ones.
 */
private fun SettingsScreenUpdateLambda41(scope: CoroutineScope, errorState: MutableState<String?>, tunnel: ApiTunnelController, settingsState: MutableState<Settings>, throwable: Throwable) {
                        errorState.value = humanError(throwable.message)
                        scope.launch { settingsState.value = tunnel.settings() }
}
