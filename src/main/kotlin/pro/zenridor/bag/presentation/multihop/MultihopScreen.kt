/*
 * Lets the user view and change the tunnel's multihop settings. On first composition, and on each
 * retry, it loads the settings and the profile list through the tunnel's API. It shows a loading
 * or error view until the settings include a tunnel section. After that it draws the route, the
 * mode group and, when multihop is on, the entry-server group. Every row tap sends a changed copy
 * of the whole Tunnel through save, which puts the server's reply into the shared settings state
 * so the screen redraws from that reply. Load and save failures both go into the same error state.
 */
package pro.zenridor.bag.presentation.multihop

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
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

/** Экран «Мультихоп». */
@Composable
fun MultihopScreen(tunnel: ApiTunnelController) {
    // Null means the settings have not loaded yet; save also writes this state.
    val settings = remember { mutableStateOf<Settings?>(null) }
    val profiles = remember { mutableStateOf<List<Profile>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Retry counter; it is the LaunchedEffect key, so raising it runs the load again.
    val attempt = remember { mutableStateOf(0) }

    LaunchedEffect(attempt.value) {
        // Clears the old error before a new try. If settings() succeeds but profiles() throws, the
        // settings stay set and the error shows as a notice inside the loaded screen.
        error.value = null
        try {
            settings.value = tunnel.api.settings()
            profiles.value = tunnel.api.profiles()
        } catch (t: Throwable) {
            error.value = humanError(t.message)
        }
    }

    val s = settings.value
    val t = s?.tunnel
    // A missing settings object and a settings object with a null tunnel both show LoadingOrError;
    // the return stops the rest of the screen from drawing.
    if (t == null) {
        LoadingOrError(error.value) { attempt.value++ }
        return
    }

    // Only "always" and "auto" count as on; "never", an empty string or any other value shows the
    // single-server route and hides the entry group.
    val on = t.multihop == "always" || t.multihop == "auto"

    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // This notice only shows once the settings have loaded, for example after a failed save or
        // a failed profile load.
        error.value?.let {
            BagNotice(it, BagColors.danger, BagIcons.XCircle)
            Spacer(Modifier.height(12.dp))
        }

        // Маршрут — статус (Card)
        BagCard(modifier = Modifier.fillMaxWidth()) {
            val routeText = if (on) tr("Устройство  ›  вход  ›  выход  ›  интернет")
                            else tr("Устройство  ›  сервер  ›  интернет")
            Text(routeText, modifier = Modifier.padding(16.dp), style = TextStyle(color = BagColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
        }
        Spacer(Modifier.height(12.dp))
        Text(tr("Интернет идёт через два сервера: вход и выход. Медленнее, зато работает, когда зарубежные адреса недоступны. Работает не на всех серверах."), modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 16.dp), style = BagTypography.hint)

        // Пояснение к выбранному режиму.
        val hint = when (t.multihop) {
            "auto" -> tr("При необходимости: сначала напрямую, если не отвечает, через сервер входа.")
            "always" -> tr("Всегда: трафик сначала идёт на сервер входа, затем на сервер выхода.")
            else -> tr("Никогда: напрямую к выбранному серверу.")
        }
        Text(hint, modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp), style = BagTypography.hint)

        // Режим — выбор
        BagGroup(tr("РЕЖИМ"), rows = listOf("never" to tr("Никогда"), "auto" to tr("При необходимости"), "always" to tr("Всегда")).map { (id, name) ->
            {
                // An empty mode is treated as "never", so with multihop "" the first row gets the
                // check. A tap saves a copy of t with only multihop replaced by this row's id.
                BagRow(name, trailing = { if ((t.multihop.ifEmpty { "never" }) == id) BagIcon(BagIcons.CheckCircle, 20.dp, BagColors.brand) }, onClick = {
                    save(scope, tunnel, settings, error, t.copy(multihop = id))
                })
            }
        })

        if (on) {
            Spacer(Modifier.height(16.dp))
            // Entry candidates leave out the user's own profiles and any profile whose protocol is
            // "awg" or whose protocol or transport is "hysteria".
            val entries = profiles.value.filter { !it.own && it.protocol != "awg" && it.transport != "hysteria" && it.protocol != "hysteria" }
            val rows = mutableListOf<@Composable () -> Unit>()
            // The first row stands for automatic choice and is stored as an empty multihopEntry,
            // so it is checked only when that field is empty.
            rows += {
                BagRow(tr("Автоматически"), tr("Российский сервер, если есть"), trailing = {
                    if (t.multihopEntry.isEmpty()) BagIcon(BagIcons.CheckCircle, 20.dp, BagColors.brand)
                }, onClick = { save(scope, tunnel, settings, error, t.copy(multihopEntry = "")) })
            }
            // A server row is checked when multihopEntry equals its name, and tapping it stores
            // that name.
            toServers(entries, ::tr).forEach { p ->
                rows += {
                    BagRow(p.label, subtitle = protocolLabel(p), trailing = {
                        if (t.multihopEntry == p.name) BagIcon(BagIcons.CheckCircle, 20.dp, BagColors.brand)
                    }, onClick = { save(scope, tunnel, settings, error, t.copy(multihopEntry = p.name)) })
                }
            }
            BagGroup(tr("СЕРВЕР ВХОДА"), rows = rows)
            Text(tr("Сервер выхода выбирается на главном. Применится при следующем подключении."), modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp), style = BagTypography.hint)
        }
    }
}

/**
 * Each call starts its own coroutine in the screen's scope. On success the returned Settings
 * replace the shared state. On failure only the error is set, so the check mark stays on the
 * previous choice.
 */
private fun save(scope: CoroutineScope, tunnel: ApiTunnelController, settings: MutableState<Settings?>, error: MutableState<String?>, n: Tunnel): Job =
    scope.launch {
        try { settings.value = tunnel.api.updateSettings(SettingsUpdate(tunnel = n)); error.value = null } catch (t: Throwable) { error.value = humanError(t.message) }
    }
