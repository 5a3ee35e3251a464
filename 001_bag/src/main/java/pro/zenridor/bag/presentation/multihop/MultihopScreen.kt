/*
 * Loads tunnel settings and profiles through the controller's API and, once settings arrive, shows
 * the multihop route, a mode picker and, for the "always" or "auto" modes, an entry-server picker.
 * Until settings exist, only a loading-or-error placeholder composes; its retry bumps a counter
 * that reruns the load. Each choice copies the current Tunnel with one field changed and sends it
 * via updateSettings, and the returned Settings replaces local state so the checkmarks redraw.
 * Load and save failures share one error state, shown as a notice above the content.
 */
package pro.zenridor.bag.presentation.multihop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Profile
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.domain.protocolLabel
import pro.zenridor.bag.domain.toServers
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.LoadingOrError
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
fun MultihopScreen(tunnel: ApiTunnelController) {
    // Null means not yet loaded or the settings call failed; the early return below depends on it.
    var settings by remember { mutableStateOf<Settings?>(null) }
    var profiles by remember { mutableStateOf<List<Profile>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Key for the load effect: each increment cancels and restarts it.
    var attempt by remember { mutableStateOf(0) }

    // Error is cleared first so a retry does not keep showing the old message. If settings loads
    // but profiles throws, settings stays set, so the screen renders with the error notice and an
    // empty entry list.
    LaunchedEffect(attempt) {
        error = null
        try {
            settings = tunnel.api.settings()
            profiles = tunnel.api.profiles()
        } catch (e: Throwable) { error = humanError(e.message) }
    }

    // The return leaves the composable, so nothing below composes while settings is null; error is
    // null during the first load.
    val t = settings?.tunnel ?: run {
        LoadingOrError(error, onRetry = { attempt++ }); return
    }

    // Runs in the remembered scope, so a pending save is cancelled when the screen leaves
    // composition. On failure settings keep their old value, so the checkmark stays on the
    // previous choice.
    fun save(n: Tunnel): Job =
        scope.launch {
            runCatching { settings = tunnel.api.updateSettings(SettingsUpdate(tunnel = n)) }
                .onFailure { error = humanError(it.message) }
        }

    // Any other value, including an empty one, hides the entry picker and shows the direct route.
    val on = t.multihop == "always" || t.multihop == "auto"

    Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp).verticalScroll(rememberScrollState())) {
        error?.let { BagNotice(it, BagColors.danger, BagIcons.XCircle); Spacer(Modifier.height(12.dp)) }

        BagCard(Modifier.fillMaxWidth()) {
            Text(
                text = if (on) tr("Устройство  ›  вход  ›  выход  ›  интернет")
                       else tr("Устройство  ›  сервер  ›  интернет"),
                modifier = Modifier.padding(16.dp),
                style = TextStyle(color = BagColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            tr("Интернет идёт через два сервера: вход и выход. Медленнее, зато работает, когда зарубежные адреса недоступны. Работает не на всех серверах."),
            modifier = Modifier.padding(top = 0.dp, bottom = 16.dp, start = 4.dp, end = 4.dp),
            style = BagTypography.hint,
        )
        // The else branch covers "never", empty and any unknown mode string.
        Text(
            when (t.multihop) {
                "always" -> tr("Всегда: трафик сначала идёт на сервер входа, затем на сервер выхода.")
                "auto" -> tr("При необходимости: сначала напрямую, если не отвечает, через сервер входа.")
                else -> tr("Никогда: напрямую к выбранному серверу.")
            },
            modifier = Modifier.padding(top = 0.dp, bottom = 8.dp, start = 4.dp, end = 4.dp),
            style = BagTypography.hint,
        )

        // Each pair maps a stored mode id to its label; a click sends a copy of t with only
        // multihop changed.
        BagGroup(tr("РЕЖИМ"), rows = listOf("never" to tr("Никогда"), "auto" to tr("При необходимости"), "always" to tr("Всегда")).map { (id, title) ->
            @Composable {
                BagRow(title, null, onClick = { save(t.copy(multihop = id)) }, trailing = {
                    // An empty mode is treated as "never"
                    if (t.multihop.ifEmpty { "never" } == id) BagIcon(BagIcons.CheckCircle, 20.dp, tint = BagColors.brand)
                })
            }
        })

        if (on) {
            Spacer(Modifier.height(16.dp))
            // Entry candidates: shared profiles that are neither AmneziaWG nor Hysteria
            val servers = profiles.filter { !it.own && it.protocol != "awg" && it.transport != "hysteria" && it.protocol != "hysteria" }
            // The automatic row comes first and stores an empty multihopEntry. Picking a server
            // stores its name, and its check shows when multihopEntry equals that name, e.g. a
            // stored name that no longer matches any listed server leaves no row checked.
            BagGroup(tr("СЕРВЕР ВХОДА"), rows = listOf<@Composable () -> Unit>({
                BagRow(tr("Автоматически"), tr("Российский сервер, если есть"), onClick = { save(t.copy(multihopEntry = "")) }, trailing = {
                    if (t.multihopEntry.isEmpty()) BagIcon(BagIcons.CheckCircle, 20.dp, tint = BagColors.brand)
                })
            }) + servers.toServers(::tr).map { p ->
                @Composable {
                    // Rows come from the filtered profiles converted by toServers, with tr passed
                    // in for their labels.
                    BagRow(p.label, p.protocolLabel(), onClick = { save(t.copy(multihopEntry = p.name)) }, trailing = {
                        if (t.multihopEntry == p.name) BagIcon(BagIcons.CheckCircle, 20.dp, tint = BagColors.brand)
                    })
                }
            })
            // Only the entry server is chosen here; saving does not reconnect.
            Text(
                tr("Сервер выхода выбирается на главном. Применится при следующем подключении."),
                modifier = Modifier.padding(top = 8.dp, bottom = 0.dp, start = 4.dp, end = 4.dp),
                style = BagTypography.hint,
            )
        }
    }
}
