/*
 * Shows and edits the multihop part of the tunnel settings through the controller's API. When the
 * screen opens, and again on each retry, it loads the settings and then the profile list. Until
 * settings arrive, only a loading or error view is shown. Once the tunnel block is present, the
 * mode list and entry-server list are drawn from it. Each tap sends a changed copy of that block
 * and replaces the held settings with the server's reply, which redraws the screen.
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

/**
 * Мультихоп: трафик идёт через два сервера — вход и выход.
 * Здесь выбираются режим и сервер входа; сервер выхода выбирается на главном.
 * Сохраняет только настройки tunnel.
 */
@Composable
fun MultihopScreen(tunnel: ApiTunnelController) {
    // Null until the first successful load; later replaced by each save response.
    val settings = remember { mutableStateOf<Settings?>(null) }
    val profiles = remember { mutableStateOf<List<Profile>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Used only as the effect key, so raising it restarts the load below.
    var loadAttempt by remember { mutableStateOf(0) }

    LaunchedEffect(loadAttempt) {
        // Clearing first hides an old failure during a retry. Settings are fetched before
        // profiles, so if only the profile request fails, the screen still opens with the notice
        // and the last loaded profile list, which is empty on the first attempt.
        error.value = null
        try {
            settings.value = tunnel.api.settings()
            profiles.value = tunnel.api.profiles()
        } catch (e: Throwable) {
            error.value = humanError(e.message)
        }
    }

    // While this is null (loading, failure, or a reply without a tunnel block), the retry view is
    // shown and nothing below is composed. Retry works by incrementing loadAttempt.
    val tn = settings.value?.tunnel
    if (tn == null) {
        LoadingOrError(error.value) { loadAttempt++ }
        return
    }
    // Режим «никогда» показываем как мультихоп выключенный; при смене режима сохраняем на сервере.
    val enabled = tn.multihop == "always" || tn.multihop == "auto"

    /** Сохранить tunnel-настройки (присылаем только это поле). */
    fun saveTunnel(next: Tunnel) {
        // Runs in the screen's coroutine scope. On success the whole settings object is swapped
        // for the reply. On failure the shown values stay unchanged and the error is set. A later
        // successful save does not clear that error.
        scope.launch {
            try {
                settings.value = tunnel.api.updateSettings(SettingsUpdate(tunnel = next))
            } catch (e: Throwable) {
                error.value = humanError(e.message)
            }
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        // Also appears above loaded content when a save fails.
        error.value?.let {
            BagNotice(it, color = BagColors.danger, icon = BagIcons.XCircle)
            Spacer(Modifier.height(12.dp))
        }

        // путь трафика
        BagCard(Modifier.fillMaxWidth()) {
            // The route follows enabled: "auto" and "always" show the two-hop path, while "never",
            // empty or any other value shows the direct one.
            Text(
                (if (enabled) tr("Устройство  ›  вход  ›  выход  ›  интернет") else tr("Устройство  ›  сервер  ›  интернет")),
                style = TextStyle(color = BagColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.padding(16.dp),
            )
        }
        Spacer(Modifier.height(12.dp))

        Text(
            tr("Трафик идёт через два сервера: вход и выход. Медленнее, зато работает, когда зарубежные адреса недоступны. Только для VLESS и Trojan."),
            style = BagTypography.hint,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 16.dp),
        )

        // The else branch covers "never" and any unknown value, matching how enabled treats them.
        Text(
            when (tn.multihop) {
                "auto" -> tr("При необходимости: сначала напрямую, если не отвечает, через сервер входа.")
                "always" -> tr("Всегда: трафик сначала идёт на сервер входа, затем на сервер выхода.")
                else -> tr("Никогда: напрямую к выбранному серверу.")
            },
            style = BagTypography.hint,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
        )
        // Each option pairs a stored value with its label. An empty stored mode counts as "never"
        // for the check mark. Tapping resends the value even if it is already selected. Only
        // multihop changes in the copy, so multihopEntry survives switching off.
        BagGroup(tr("РЕЖИМ"), items = listOf(
            "never" to tr("Никогда"),
            "auto" to tr("При необходимости"),
            "always" to tr("Всегда"),
        ).map { (v, label) ->
            @Composable { BagRow(label, null, trailing = { if ((tn.multihop.ifEmpty { "never" }) == v) BagIcon(BagIcons.CheckCircle, 20.dp, tint = BagColors.brand) }, onClick = { saveTunnel(tn.copy(multihop = v)) }) }
        })

        if (enabled) {
            // Entry candidates exclude profiles marked own and those using AWG or Hysteria by
            // protocol or transport. For example, a profile with protocol "vless" and transport
            // "hysteria" is left out.
            Spacer(Modifier.height(16.dp))
            // Серверы входа: без собственных, AWG и Hysteria.
            val entries = profiles.value.filterNot { it.own || it.protocol == "awg" || it.transport == "hysteria" || it.protocol == "hysteria" }.toServers(::tr)
            // An empty multihopEntry means automatic choice: the first row writes "" and is
            // checked then. Other rows match by server name, so a stored name missing from the
            // filtered list leaves no row checked.
            BagGroup(tr("СЕРВЕР ВХОДА"), items = listOf<@Composable () -> Unit>(
                @Composable { BagRow(tr("Автоматически"), tr("Российский сервер, если есть"), trailing = { if (tn.multihopEntry.isEmpty()) BagIcon(BagIcons.CheckCircle, 20.dp, tint = BagColors.brand) }, onClick = { saveTunnel(tn.copy(multihopEntry = "")) }) },
            ) + entries.map { s -> @Composable { BagRow(s.label, s.protocolLabel(), trailing = { if (tn.multihopEntry == s.name) BagIcon(BagIcons.CheckCircle, 20.dp, tint = BagColors.brand) }, onClick = { saveTunnel(tn.copy(multihopEntry = s.name)) }) } })

            // The save only stores the choice; this hint tells the user it takes effect on the
            // next connection.
            Text(tr("Сервер выхода выбирается на главном. Применится при следующем подключении."), style = BagTypography.hint, modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp))
        }
    }
}
