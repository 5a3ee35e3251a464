/*
 * Shows and edits the split-tunnel rules: two switches, the user's own domain and address lists,
 * and a read-only list of rules from the service policy. Both lists are loaded through tunnel.api
 * when the screen first appears and again on each retry. Until a Split arrives, only the loading
 * or error view is shown. Every edit builds a new Split with copy and passes it to save, which
 * shows the change at once and then applies whatever the server returns or reports.
 */
package pro.zenridor.bag.presentation.split

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.SplitEntry
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.LoadingOrError
import pro.zenridor.bag.presentation.rememberSaver
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
fun SplitScreen(tunnel: ApiTunnelController) {
    // A null value means the rules have not loaded yet or the load failed; the early return below
    // keeps the rest of the screen hidden until it is set.
    var split by remember { mutableStateOf<Split?>(null) }
    var policy by remember { mutableStateOf<PolicyInfo?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Retry counter that keys the LaunchedEffect, so each increment from onRetry reruns both
    // loads.
    var attempt by remember { mutableStateOf(0) }

    // Runs on first composition and whenever attempt changes; clearing error first lets a retry
    // show loading instead of the previous message.
    LaunchedEffect(attempt) {
        error = null
        // Only a failed split load sets error; while split is still null, that message goes to
        // LoadingOrError.
        runCatching { split = tunnel.api.split() }.onFailure { error = humanError(it.message) }
        // отдельно, чтобы сбой политики не ронял весь split
        runCatching { policy = tunnel.api.policy() }
    }

    val saver = rememberSaver()

    // Optimistic update: the screen shows s before the server answers, and every switch, add and
    // delete goes through here.
    fun save(s: Split) {
        split = s
        // On success the Split returned by the server replaces the local one and clears the error.
        // On failure the message is shown and the rules are fetched again in the screen's scope,
        // so the optimistic value does not stay on screen; a failure of that fetch is ignored.
        saver.save(
            send = { tunnel.api.setSplit(s) },
            onResult = { split = it; error = null },
            onError = {
                error = humanError(it.message)
                // перечитать правила после неудачного сохранения
                scope.launch { runCatching { split = tunnel.api.split() } }
            },
        )
    }

    // The run block returns from the whole composable while split is null, so current below is
    // always a loaded Split from this composition.
    val current = split ?: run {
        LoadingOrError(error, onRetry = { attempt++ })
        return
    }

    fun add() {
        val v = SplitEntry.clean(input)
        if (v.isEmpty()) return
        // адреса — в cidrs, остальное — в домены
        save(
            if (SplitEntry.isCidr(v)) {
                current.copy(cidrs = (current.cidrs + v).distinct())
            } else {
                current.copy(domains = (current.domains + v).distinct())
            },
        )
        input = ""
    }

    // Everything sits in a single lazy item, so the lists are drawn by BagGroup rather than as
    // separate lazy items.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
    ) {
        item {
            // This notice also appears above loaded content, for example after a failed save.
            error?.let {
                BagNotice(it, color = BagColors.danger, icon = BagIcons.XCircle)
                Spacer(Modifier.height(12.dp))
            }

            BagGroup(
                "",
                items = listOf<@Composable () -> Unit>(
                    {
                        // The trailing switch and the row toggle both call the same save, so
                        // tapping either one flips enabled.
                        BagRow(
                            title = tr("Включить"),
                            subtitle = tr("Для сайтов из списка ниже"),
                            leading = { BagIcon(BagIcons.Globe, size = 20.dp, color = BagColors.hint) },
                            trailing = { BagSwitch(current.enabled, onChange = { save(current.copy(enabled = it)) }) },
                            toggle = toggleOf(current.enabled, onChange = { save(current.copy(enabled = it)) }),
                        )
                    },
                    {
                        // Built the same way as the row above, but bound to russiaDirect.
                        BagRow(
                            title = tr("Российские сайты напрямую"),
                            subtitle = tr("Банки, магазины, сайты в .ru"),
                            leading = { BagIcon(BagIcons.Globe, size = 20.dp, color = BagColors.hint) },
                            trailing = {
                                BagSwitch(
                                    current.russiaDirect,
                                    onChange = { save(current.copy(russiaDirect = it)) },
                                )
                            },
                            toggle = toggleOf(
                                current.russiaDirect,
                                onChange = { save(current.copy(russiaDirect = it)) },
                            ),
                        )
                    },
                ),
            )

            // Подсказка про «Частный DNS» — только на телефоне
            if (LocalBagLayout.current == BagLayout.Phone) {
                Spacer(Modifier.height(8.dp))
                Text(
                    tr(
                        "Если в Android включён «Частный DNS» с адресом провайдера, " +
                            "правила по доменам не работают. Выберите там «Автоматически».",
                    ),
                    style = BagTypography.hint,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp),
                )
            }

            Spacer(Modifier.height(16.dp))

            // добавление
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only a change that grows the text by more than one character at once is cleaned.
                // Going from "exa" to "exam" is 4 > 3 + 1, which is false, so it is kept as typed.
                // Pasting a 24-character URL into an empty field gives 24 > 0 + 1, so it is
                // cleaned when looksLikeUrl agrees.
                BagField(
                    value = input,
                    onValueChange = { v ->
                        // Вставленный URL сразу чистим, остальное принимаем как набрано (набор
                        // растёт по знаку, так что «10.0.0.0/» на пути к подсети остаётся целым)
                        input = if (v.length > input.length + 1 && SplitEntry.looksLikeUrl(v)) SplitEntry.clean(v) else v
                    },
                    placeholder = "example.com, 10.0.0.0/8",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { add() }),
                )
                Spacer(Modifier.width(8.dp))
                // The plus button and the keyboard's Done action both go through add.
                BagIconButton(BagIcons.Plus, onClick = ::add, color = BagColors.brand)
            }

            Spacer(Modifier.height(16.dp))

            // Each entry is paired with an isCidr flag, domains first and then cidrs. The flag
            // chooses the subtitle and icon, and decides which list a delete edits.
            val removable = current.domains.map { it to false } + current.cidrs.map { it to true }
            // Shown when the user has neither domains nor cidrs; the policy group below is handled
            // separately.
            if (removable.isEmpty()) {
                Text(
                    tr("Список пуст: добавьте сайт, например sberbank.ru"),
                    style = BagTypography.hint,
                    modifier = Modifier.padding(8.dp),
                )
            } else {
                BagGroup(
                    header = tr("МОИ САЙТЫ"),
                    items = removable.map<Pair<String, Boolean>, @Composable () -> Unit> { (value, isCidr) ->
                        {
                            // Delete uses List minus, which drops the first matching occurrence
                            // and then saves the new Split.
                            BagRow(
                                title = value,
                                subtitle = if (isCidr) tr("адреса") else tr("сайт"),
                                leading = {
                                    BagIcon(if (isCidr) BagIcons.Server else BagIcons.Globe, size = 20.dp, color = BagColors.hint)
                                },
                                trailing = {
                                    BagIconButton(
                                        BagIcons.Trash,
                                        onClick = {
                                            save(
                                                if (isCidr) current.copy(cidrs = current.cidrs - value)
                                                else current.copy(domains = current.domains - value),
                                            )
                                        },
                                        size = 18.dp,
                                        color = BagColors.hint,
                                    )
                                },
                            )
                        }
                    },
                )
            }

            // Правила от сервиса — только для отображения
            val pol = policy
            // A null policy, whether not yet loaded or failed, gives an empty list and hides the
            // group. These rows have no trailing action, so they cannot be removed.
            val all = (pol?.domains ?: emptyList()).map { it to false } + (pol?.cidrs ?: emptyList()).map { it to true }
            if (all.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                // Rows use the same subtitle and icon choice as the user's list, with the subtitle
                // drawn in the hint color.
                BagGroup(
                    header = tr("ОТ BAG"),
                    items = all.map<Pair<String, Boolean>, @Composable () -> Unit> { (value, isCidr) ->
                        {
                            BagRow(
                                title = value,
                                subtitle = if (isCidr) tr("адреса") else tr("сайт"),
                                leading = {
                                    BagIcon(if (isCidr) BagIcons.Server else BagIcons.Globe, size = 20.dp, color = BagColors.hint)
                                },
                                subtitleColor = BagColors.hint,
                            )
                        }
                    },
                )
            }
        }
    }
}
