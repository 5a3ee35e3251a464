/*
 * Lists the devices on the account, fetched through the tunnel's API, and lets the user unlink any
 * device except the current one. A LaunchedEffect keyed on a round counter loads the list, and
 * both the retry button and a successful unlink bump that counter to reload it. Unlinking goes
 * through a confirmation dialog whose confirm button starts a coroutine in the screen's scope,
 * guarded by a busy flag. Hardware ids unlinked here are remembered and filtered out of every
 * later snapshot.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.AccountDevice
import pro.zenridor.bag.data.api.DevicesResponse
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagDialog
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.BagTone
import pro.zenridor.bag.domain.agoText
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * «Мои устройства» — список устройств на подписке и их отвязка.
 * Текущее устройство отсюда отвязать нельзя.
 */
@Composable
fun DevicesScreen(tunnel: ApiTunnelController) {
    var data by remember { mutableStateOf<DevicesResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each increment restarts the load effect; the effect also runs once at the first composition
    // with 0.
    var round by remember { mutableIntStateOf(0) }
    var confirm by remember { mutableStateOf<AccountDevice?>(null) }
    var busy by remember { mutableStateOf(false) }
    val removed = remember { mutableSetOf<String>() } // стёртые с экрана вне снимка бэка
    val scope = rememberCoroutineScope()

    // The error is cleared before each request so a retry hides the old notice, while data is
    // kept, so the list stays visible during a reload and after a failed one.
    LaunchedEffect(round) {
        error = null
        runCatching { tunnel.api.devices() }
            .onSuccess { r -> data = r.copy(devices = r.devices.filterNot { it.hwid in removed }) }
            .onFailure { error = it.message.humanError() }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        error?.let {
            BagNotice(text = it, color = BagColors.danger, icon = BagIcons.XCircle,
                actionLabel = tr("Повторить"), onAction = { round++ })
            Spacer(Modifier.height(12.dp))
        }
        // A local copy lets the null check smart-cast, which the delegated var does not allow.
        val d = data
        // Before the first successful load, show either the loading hint or only the error notice
        // with retry, and skip the rest of the column.
        if (d == null) {
            if (error == null) Text(tr("Загружаю устройства…"), style = BagTypography.hint)
            return@Column
        }

        // A limit of 0 or less shows no count; used is the size of the filtered list, so 3
        // returned devices with one unlinked here and a limit of 5 read "2 of 5".
        Text(
            if (d.limit > 0)
                trf("Занято {used} из {limit}. Отвяжите ненужное, место освободится сразу.", "used" to d.devices.size, "limit" to d.limit)
            else tr("Отвяжите ненужное, место освободится сразу."),
            Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 12.dp), style = BagTypography.hint,
        )

        confirm?.let { dev ->
            BagDialog(
                tone = BagTone.Danger,
                title = trf("Отвязать «{name}»?", "name" to dev.name.ifEmpty { dev.hwid.take(8) }),
                message = tr("На нём туннель перестанет работать, пока там снова не войдут. Место освободится сразу."),
                confirmText = tr("Отвязать"), confirmIcon = BagIcons.Close, busy = busy,
                onConfirm = {
                    if (!busy) scope.launch {
                        // The !busy check stops a second launch while a revoke is still running;
                        // the dialog also receives busy.
                        busy = true
                        runCatching { tunnel.api.revokeDevice(dev.hwid) }
                            .onSuccess {
                                // The hwid is recorded before round++ so the reload triggered
                                // below filters it out.
                                removed += dev.hwid
                                confirm = null
                                // The device is removed from the current list at once, without
                                // waiting for the reload.
                                data = data?.let { cur -> cur.copy(devices = cur.devices.filterNot { it.hwid == dev.hwid }) }
                                round++
                            }
                            .onFailure { error = it.message.humanError() }
                        // Reached after success or failure, so the confirm button works again.
                        busy = false
                    }
                },
                onDismiss = { confirm = null },
            )
        }

        BagGroup(
            title = "",
            items = d.devices.map { dev ->
                @Composable {
                    val name = dev.name.ifEmpty { tr("Без названия") }
                    // Null parts are dropped, e.g. "Mac · был …"; if both parts are null the
                    // subtitle is empty.
                    val sub = listOfNotNull(
                        typeLabel(dev.type),
                        if (dev.current) tr("это устройство") else seenLabel(dev.lastSeen),
                    ).joinToString(" · ")
                    BagRow(
                        title = name, subtitle = sub,
                        leading = {
                            val icon = when {
                                "tv" in dev.type -> BagIcons.Tv
                                // The match is exact, so only these lowercase desktop types get
                                // the laptop icon; any type containing "tv" was already caught
                                // above.
                                dev.type in setOf("macos", "windows", "linux") -> BagIcons.Laptop
                                else -> BagIcons.Shield
                            }
                            BagPlate(icon, if (dev.current) BagColors.teal else BagColors.blue)
                        },
                        trailing = if (dev.current) null else {
                            { BagTextButton(tr("Отвязать"), { confirm = dev }, color = BagColors.danger) }
                        },
                    )
                }
            },
        )
    }
}

/**
 * Unknown types are shown as they are; an empty type gives null so it drops out of the subtitle.
 */
fun typeLabel(t: String): String? = when (t) {
    "ios" -> "iPhone"
    "android" -> "Android"
    "tv", "android-tv", "android_tv", "androidtv" -> "Android TV"
    "macos" -> "Mac"
    "windows" -> "Windows"
    "linux" -> "Linux"
    "" -> null
    else -> t
}

private fun seenLabel(s: String?): String? {
    // When agoText yields null the last-seen part is omitted.
    val a = agoText(s) ?: return null
    return trf("был {date}", "date" to a)
}
