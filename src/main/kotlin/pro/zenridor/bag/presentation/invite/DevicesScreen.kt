/*
 * Loads the account's device list through the tunnel's API and shows it as a scrollable group of
 * rows, one per device, with a capacity hint above it. Loading runs in an effect keyed on a reload
 * counter, so a retry or a finished detach reloads by bumping that counter. Detaching goes through
 * a confirmation dialog whose request runs in the composition's coroutine scope. Hardware ids
 * detached in this session go into a shared set, so rows the server still returns stay hidden.
 */
package pro.zenridor.bag.presentation.invite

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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
 * Lists the account's devices with an icon per type, marks *this* device, and
 * lets the user detach any other device after a confirmation.
 */
@Composable
internal fun DevicesScreen(tunnel: ApiTunnelController) {
    // Stays null until the first successful load; while it is null only the failure notice or the
    // loading hint is drawn.
    var data by remember { mutableStateOf<DevicesResponse?>(null) }
    var loadFailure by remember { mutableStateOf<String?>(null) }
    // Reload key: each increment restarts the loading effect below.
    var round by remember { mutableIntStateOf(0) }
    // The device whose confirmation dialog is open; null means no dialog.
    var confirm by remember { mutableStateOf<AccountDevice?>(null) }
    var detaching by remember { mutableStateOf(false) }
    // Hardware ids detached in this session; reloads filter them out so the
    // rows don't reappear.
    val gone = remember { mutableSetOf<String>() }
    val scope = rememberCoroutineScope()

    // Keyed on round, so a new round cancels and reruns the load. A failed reload keeps the
    // previous data, so the list stays visible under the notice.
    LaunchedEffect(round) {
        loadFailure = null
        runCatching { tunnel.api.devices() }
            .onSuccess { fresh ->
                data = fresh.copy(devices = fresh.devices.filterNot { it.hwid in gone })
            }
            .onFailure {
                loadFailure = humanError(it.message)
            }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        loadFailure?.let {
            BagNotice(it, BagColors.danger, BagIcons.XCircle, tr("Повторить"), {
                // Retry just bumps the reload key.
                round += 1
            })
            Spacer(Modifier.height(12.dp))
        }
        val d = data
        if (d == null) {
            // With a failure and no data yet, the notice alone is shown, without the loading hint.
            if (loadFailure == null) {
                Text(tr("Загружаю устройства…"), style = BagTypography.hint)
            }
            // Leaves the Column lambda early, so nothing below renders until a load has succeeded.
            return@Column
        }

        // A limit of zero or less gets the text without counts. Example: 3 listed devices and
        // limit 5 give "Занято 3 из 5"; the used count is taken after detached ids are filtered
        // out.
        val capacity = if (d.limit > 0) {
            trf("Занято {used} из {limit}. Отвяжите ненужное, место освободится сразу.", "used" to d.devices.size, "limit" to d.limit)
        } else {
            tr("Отвяжите ненужное, место освободится сразу.")
        }
        Text(
            capacity,
            style = BagTypography.hint,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp),
        )

        // The confirmation names the device that is about to be detached.
        confirm?.let { target ->
            val label = target.name.ifEmpty { target.hwid.take(8) }
            BagDialog(
                tone = BagTone.Danger,
                title = trf("Отвязать «{name}»?", "name" to label),
                body = tr("На нём туннель перестанет работать, пока там снова не войдут. Место освободится сразу."),
                primary = tr("Отвязать"),
                onPrimary = {
                    if (!detaching) {
                        // The dialog stays open and busy until the request
                        // finishes; a failure is shown above the list.
                        scope.launch {
                            // Marks the dialog busy; onPrimary checks this flag, so repeated taps
                            // during the request send nothing more.
                            detaching = true
                            runCatching { tunnel.api.removeDevice(target.hwid) }
                                .onSuccess {
                                    gone += target.hwid
                                    // Drops the row at once, then the reload below refreshes the
                                    // list and counts from the server.
                                    data = data?.let { current ->
                                        current.copy(devices = current.devices.filterNot { it.hwid == target.hwid })
                                    }
                                    confirm = null
                                    round += 1
                                }
                                .onFailure {
                                    loadFailure = humanError(it.message)
                                    confirm = null
                                }
                            // Runs after either branch, so the dialog is never left busy.
                            detaching = false
                        }
                    }
                },
                onDismiss = { confirm = null },
                icon = BagIcons.Close,
                busy = detaching,
            )
        }

        // The group gets an empty title; each row is a composable lambda built from one device.
        BagGroup("", rows = d.devices.map { device ->
            {
                BagRow(
                    title = device.name.ifEmpty { tr("Без названия") },
                    subtitle = listOfNotNull(
                        typeLabel(device.type),
                        if (device.current) {
                            // The current device gets this marker instead of a last-seen time, and
                            // gets no detach button below.
                            tr("это устройство")
                        } else {
                            seenLabel(device.lastSeen)
                        },
                    ).joinToString(" · "),
                    leading = {
                        val icon = when {
                            // Any type containing "tv" gets the TV icon, e.g. "android-tv" or
                            // "androidtv".
                            device.type.contains("tv") -> BagIcons.Tv
                            device.type in setOf("macos", "windows", "linux") -> BagIcons.Laptop
                            else -> BagIcons.Shield
                        }
                        BagPlate(icon = icon,
                            color = if (device.current) BagColors.teal else BagColors.blue)
                    },
                    trailing = if (device.current) null else {
                        {
                            // Only opens the confirmation; detaching happens in the dialog's
                            // primary action.
                            BagTextButton(tr("Отвязать"), onClick = { confirm = device },
                                color = BagColors.danger)
                        }
                    },
                )
            }
        })
    }
}

/** Human-readable platform name for a device type; null when the type is empty,
 *  the raw type when it is unknown. */
fun typeLabel(t: String): String? = when (t) {
    "" -> null
    "tv", "android-tv", "android_tv", "androidtv" -> "Android TV"
    "ios" -> "iPhone"
    "android" -> "Android"
    "macos" -> "Mac"
    "windows" -> "Windows"
    "linux" -> "Linux"
    else -> t
}

/**
 * Returns null when agoText yields null, and listOfNotNull above then drops it, leaving the
 * subtitle as just the type label or empty.
 */
private fun seenLabel(source: String): String? =
    agoText(source)?.let { trf("был {date}", "date" to it) }
