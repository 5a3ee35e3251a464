/*
 * Loads the settings once through the controller's API and shows a loading or error state until
 * the tunnel section arrives. It then renders three parts: blocker switches kept as bits of
 * dnsBlock, a resolver list kept in dns, and an editor for the address list in dnsCustom. Every
 * change goes through the local save function. It shows the new value at once and hands the write
 * to the saver. On success it takes the server's reply; on failure it shows the error and fetches
 * settings again.
 */
package pro.zenridor.bag.presentation.dns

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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.storeBuild
import pro.zenridor.bag.presentation.LoadingOrError
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.presentation.rememberSaver
import pro.zenridor.bag.tunnel.ApiTunnelController

/** DNS: blockers · resolver · custom. */
@Composable
fun DnsScreen(tunnel: ApiTunnelController) {
    var settings by remember { mutableStateOf<Settings?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val s = rememberCoroutineScope()
    // Retry counter: LaunchedEffect(load) runs the fetch again each time the LoadingOrError
    // callback increments it.
    var load by remember { mutableStateOf(0) }
    LaunchedEffect(load) {
        // Clears the last error before each fetch, so a retry that succeeds leaves no stale
        // notice.
        error = null
        try { settings = tunnel.api.settings() } catch (e: Throwable) { error = humanError(e.message) }
    }
    val t = settings?.tunnel
    // While settings or its tunnel section is null, only the loading or error view is drawn and
    // everything below is skipped, including rememberSaver and the askCustom and customText state.
    if (t == null) { LoadingOrError(error) { load++ }; return }
    val saver = rememberSaver()
    fun save(n: Tunnel) {
        // Updates settings before the request, so switches and check marks show the new choice
        // while the write is pending.
        settings = settings?.copy(tunnel = n)
        saver.save(
            { tunnel.api.updateSettings(SettingsUpdate(tunnel = n)) },
            { settings = it; error = null },
            {
                // On failure the message is shown and settings are fetched again, so the value
                // shown early is replaced by what the server holds.
                error = humanError(it.message)
                // runCatching drops a failed refetch. In that case the error text stays and the
                // value shown early remains.
                s.launch { runCatching { tunnel.api.settings() }.onSuccess { settings = it } }
            },
        )
    }

    // A custom resolver disables every blocker row, and the hint under the group changes to match.
    val isCustom = t.dns == "custom"
    // Store builds have no ad-blocking category, so "all" excludes bit 1
    val all = if (storeBuild) 62 else 63
    // Each pair is an id and a label. The id is compared with t.dns to place the check mark and is
    // saved as dns on tap. The "custom" id opens the editor instead of saving.
    val resolvers = buildList {
        add("cloudflare" to "Cloudflare 1.1.1.1")
        add("google" to "Google 8.8.8.8")
        add("quad9" to "Quad9 9.9.9.9")
        if (!storeBuild) add("adguard" to tr("AdGuard · без рекламы"))
        add("system" to tr("Системный"))
        add("custom" to tr("Свой DNS-сервер"))
    }
    // Set by tapping the custom row so the editor appears before any custom list is saved.
    var askCustom by remember { mutableStateOf(false) }
    // Keyed on the saved dnsCustom, so a new value from the server resets the draft text.
    var customText by remember(t.dnsCustom) { mutableStateOf(t.dnsCustom) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // The notice also shows after settings have loaded, for example when a save fails.
        error?.let { BagNotice(it, BagColors.danger, BagIcons.XCircle); Spacer(Modifier.height(12.dp)) }
        Text(
            tr("Запросы идут внутри туннеля, провайдер их не видит."),
            modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 12.dp),
            style = BagTypography.hint,
        )

        BagGroup(
            tr("DNS-БЛОКИРОВЩИКИ"),
            items = listOf<@Composable () -> Unit>({
                // The row is on only when every bit of all is set. With all = 62 and dnsBlock = 30
                // (2+4+8+16), 30 and 62 = 30, which is not 62, so it shows off. Turning it on
                // writes all; turning it off writes 0.
                BagRow(
                    tr("Все"),
                    subtitle = null,
                    trailing = { BagSwitch((t.dnsBlock and all) == all, enabled = !isCustom, onChange = { save(t.copy(dnsBlock = if (it) all else 0)) }) },
                    onClick = toggleOf((t.dnsBlock and all) == all, !isCustom) { save(t.copy(dnsBlock = if (it) all else 0)) },
                    enabled = !isCustom,
                )
            }) + buildList<@Composable () -> Unit> {
                // Bit 1 is shown only outside store builds, matching the value of all above.
                if (!storeBuild) add({
                    // Each category row tests one bit. Switching on ORs the bit in, and switching
                    // off ANDs with its inverse, so other bits are kept. Example: dnsBlock = 6
                    // with trackers off gives 6 and 2.inv() = 4.
                    val on = (t.dnsBlock and 1) != 0
                    BagRow(tr("Реклама"), subtitle = null, trailing = { BagSwitch(on, enabled = !isCustom, onChange = { save(t.copy(dnsBlock = if (it) t.dnsBlock or 1 else t.dnsBlock and 1.inv())) }) },
                        onClick = toggleOf(on, !isCustom) { save(t.copy(dnsBlock = if (it) t.dnsBlock or 1 else t.dnsBlock and 1.inv())) }, enabled = !isCustom)
                })
                add({
                    val on = (t.dnsBlock and 2) != 0
                    BagRow(tr("Трекеры"), subtitle = null, trailing = { BagSwitch(on, enabled = !isCustom, onChange = { save(t.copy(dnsBlock = if (it) t.dnsBlock or 2 else t.dnsBlock and 2.inv())) }) },
                        onClick = toggleOf(on, !isCustom) { save(t.copy(dnsBlock = if (it) t.dnsBlock or 2 else t.dnsBlock and 2.inv())) }, enabled = !isCustom)
                })
                add({
                    val on = (t.dnsBlock and 4) != 0
                    BagRow(tr("Вредоносное и фишинг"), subtitle = null, trailing = { BagSwitch(on, enabled = !isCustom, onChange = { save(t.copy(dnsBlock = if (it) t.dnsBlock or 4 else t.dnsBlock and 4.inv())) }) },
                        onClick = toggleOf(on, !isCustom) { save(t.copy(dnsBlock = if (it) t.dnsBlock or 4 else t.dnsBlock and 4.inv())) }, enabled = !isCustom)
                })
                add({
                    val on = (t.dnsBlock and 8) != 0
                    BagRow(tr("Азартные игры"), subtitle = null, trailing = { BagSwitch(on, enabled = !isCustom, onChange = { save(t.copy(dnsBlock = if (it) t.dnsBlock or 8 else t.dnsBlock and 8.inv())) }) },
                        onClick = toggleOf(on, !isCustom) { save(t.copy(dnsBlock = if (it) t.dnsBlock or 8 else t.dnsBlock and 8.inv())) }, enabled = !isCustom)
                })
                add({
                    val on = (t.dnsBlock and 16) != 0
                    BagRow(tr("Для взрослых"), subtitle = null, trailing = { BagSwitch(on, enabled = !isCustom, onChange = { save(t.copy(dnsBlock = if (it) t.dnsBlock or 16 else t.dnsBlock and 16.inv())) }) },
                        onClick = toggleOf(on, !isCustom) { save(t.copy(dnsBlock = if (it) t.dnsBlock or 16 else t.dnsBlock and 16.inv())) }, enabled = !isCustom)
                })
                add({
                    val on = (t.dnsBlock and 32) != 0
                    BagRow(tr("Соцсети"), subtitle = null, trailing = { BagSwitch(on, enabled = !isCustom, onChange = { save(t.copy(dnsBlock = if (it) t.dnsBlock or 32 else t.dnsBlock and 32.inv())) }) },
                        onClick = toggleOf(on, !isCustom) { save(t.copy(dnsBlock = if (it) t.dnsBlock or 32 else t.dnsBlock and 32.inv())) }, enabled = !isCustom)
                })
            },
        )
        Text(
            if (isCustom) tr("Блокировщики не работают вместе со своим DNS-сервером.")
            else tr("Блокирует домены выбранных категорий. Работает на серверах BAG. Некоторые сайты могут работать хуже."),
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 16.dp), style = BagTypography.hint,
        )

        BagGroup(
            tr("DNS-СЕРВЕР"),
            items = resolvers.map<Pair<String, String>, @Composable () -> Unit> { (id, name) ->
                {
                    BagRow(name,
                        subtitle = when {
                            // The custom row shows the saved address list only when custom is the
                            // active resolver and the list is not empty.
                            id == "custom" && isCustom && t.dnsCustom.isNotEmpty() -> t.dnsCustom
                            // While any blocker bit is set and custom is not in use, every preset
                            // resolver carries this note.
                            t.dnsBlock != 0 && !isCustom && id != "custom" -> tr("если на сервере нет блокировщиков")
                            else -> null
                        },
                        trailing = { if (t.dns == id) BagIcon(BagIcons.CheckCircle, size = 20.dp, color = BagColors.brand) },
                        onClick = {
                            if (id == "custom") askCustom = true else save(t.copy(dns = id))
                        },
                    )
                }
            },
        )

        // The editor shows after a tap on the custom row, or while custom is active with a saved
        // list. It therefore stays visible after a save, because the early update makes isCustom
        // true.
        if (askCustom || (isCustom && t.dnsCustom.isNotEmpty())) {
            Spacer(Modifier.height(12.dp))
            BagField(
                customText, { customText = it },
                modifier = Modifier.fillMaxWidth(),
                label = tr("Адреса через запятую"),
                placeholder = "1.1.1.1, 9.9.9.9",
            )
            Spacer(Modifier.height(8.dp))
            // The button is disabled for blank text, and the value is trimmed before saving.
            // Because of this, this path never saves a blank dnsCustom. It also sets dns to
            // "custom" in the same update.
            BagButton(tr("Сохранить"), onClick = {
                askCustom = false
                save(t.copy(dns = "custom", dnsCustom = customText.trim()))
            }, enabled = customText.isNotBlank())
        }
    }
}
