/*
 * Renders the settings screen as a column of cards whose Compose state mirrors what
 * ConnectionStore holds. Session UI, settings and theme flags are reloaded on resume. Until the
 * session UI is known, only a loading text shows. Tunnel edits go through tun, which saves,
 * re-reads and restarts the tunnel. RuStore and RKN toggles also call the controller, and RKN
 * writes the store only after the controller call succeeds. Option rows open a selector held in
 * sheet state, and an RKN failure whose message mentions 429 raises a Toast.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Reads and writes all persisted values through s, reads tunnel.state to pick the connection
 * label, and calls onTrack when the survey card is tapped.
 */
@Composable
fun SettingsScreen(
    s: ConnectionStore,
    saver: Saver,
    onTrack: () -> Unit,
    tunnel: ApiTunnelController,
) {
    // Used only to build the Toast for the RKN error.
    val ctx = LocalContext.current
    // Store writes launch in this scope, so they are tied to this composition and cancelled when
    // it leaves.
    val scope = rememberCoroutineScope()
    // A null here means "not loaded yet". While ui is null, the loading text replaces every card.
    var ui by remember { mutableStateOf<Session.VlessUi?>(null) }
    var settings by remember { mutableStateOf<Settings?>(null) }
    // Null until read. The dark switch treats null as off, and the dynamic switch treats null as
    // on.
    var dark by remember { mutableStateOf<Boolean?>(null) }
    var dynamic by remember { mutableStateOf<Boolean?>(null) }
    // A non-null value shows BagSelector below the main layout. Dismissing it sets this back to
    // null.
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set when enabling the RKN filter fails with a 429; shown once as a Toast.
    var rknErr by remember { mutableStateOf(false) }

    // Re-read the stored state on resume.
    LifecycleResume {
        ui = (s.get() as? Session.Vless)?.ui
        settings = s.getSettings()
        dark = s.getDark()
        dynamic = s.getDynamic()
    }
    // Runs once on first composition, so the theme switches get values even before the resume
    // callback fires.
    LaunchedEffect(Unit) { dark = s.getDark(); dynamic = s.getDynamic() }

    val blue = Color(0xFF0A84FF)
    val green = Color(0xFF34C759)
    val orange = Color(0xFFFF9F0A)
    val red = Color(0xFFFF453A)

    // Order matters. The new value is saved, then settings is re-read so the rows show what was
    // stored, then a running tunnel is restarted to pick up the change. Each call starts its own
    // coroutine.
    fun tun(f: Tunnel) { scope.launch { s.saveSettings(f); settings = s.getSettings(); tunnel.restartIfActive() } }

    // Tunnel settings used by the rows below; falls back to the stored settings before the first load.
    val t = (settings ?: s.getSettings()).tunnel

    Box(Modifier.fillMaxSize().background(BagTheme.bg)) {
        BackdropGlows()
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            BagSyncedWave(
                screen = "settings",
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(tr("Настройки"), color = BagTheme.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    tr("Параметры подключения и оформление"),
                    color = BagTheme.md3.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }

            // The loading branch depends only on ui. Settings and theme flags may still be null
            // when the cards render, which is why they use fallbacks.
            if (ui == null) {
                Column(
                    Modifier.fillMaxWidth().padding(40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { Text(tr("Загрузка…"), color = BagTheme.md3.onSurfaceVariant) }
            } else {
                // Connection card
                Plate {
                    STLabel("СОЕДИНЕНИЕ")
                    Spacing(14.dp)
                    BagRow("Сервер", ui!!.host)
                    BagDivider()
                    // Keeps the first 16 characters of an ISO-style timestamp, through the
                    // minutes, with T replaced by a space. A value shaped yyyy-MM-ddTHH:mm:ss
                    // becomes yyyy-MM-dd HH:mm, and a null shows a dash.
                    val ts = ui!!.createdAt?.take(16)?.replace("T", " ") ?: "—"
                    // Reads tunnel.state.value during composition. Only TunnelState.Active selects
                    // the first label, and every other state shows the second.
                    val label = if (tunnel.state.value is TunnelState.Active) tr("Защищено с") else tr("Подключено")
                    BagRow(label, ts)
                }

                // Tunnel settings card
                Plate {
                    STLabel("НАСТРОЙКИ ТУННЕЛЯ")
                    Spacing(14.dp)
                    BagRow(
                        title = tr("Обход DPI и блокировок"),
                        leading = { BagPlate(BagIcons.Shield, green) },
                        trailing = { BagSwitch(t.noise) { v -> tun(t.copy(noise = v)) } },
                    )
                    BagDivider()
                    // Each entry in MobileConfig.TUNNEL_FRAG_LENGTHS serves as both the stored
                    // value and its label. The current fragLength is passed as the selected value,
                    // and a pick is saved through tun.
                    BagRow(tr("Длина куска, байт"), t.fragLength,
                        leading = { BagPlate(BagIcons.Shield, blue) },
                        trailing = { BagChevron() },
                        onClick = { sheet = Sheet(tr("Длина куска"), MobileConfig.TUNNEL_FRAG_LENGTHS.map { it to it }, t.fragLength) { tun(t.copy(fragLength = it)) } })
                    BagDivider()
                    // The stored value is the bare range string such as "10-20". Three of the five
                    // options add a translated hint only to their label.
                    BagRow(tr("Интервал, мс"), t.fragInterval,
                        leading = { BagPlate(BagIcons.Clock, blue) },
                        trailing = { BagChevron() },
                        onClick = {
                            sheet = Sheet(
                                tr("Интервал, мс"),
                                listOf(
                                    "1-5" to "1-5 · " + tr("быстро"),
                                    "5-10" to "5-10",
                                    "10-20" to "10-20 · " + tr("по умолчанию"),
                                    "20-50" to "20-50",
                                    "50-100" to "50-100 · " + tr("медленно, надёжнее"),
                                ),
                                t.fragInterval,
                            ) { tun(t.copy(fragInterval = it)) }
                        })
                    BagDivider()
                    // Both the switch and the row tap route the noise flag through tun, so either
                    // one saves the value and restarts an active tunnel.
                    BagRow(tr("Шум"), null,
                        leading = { BagPlate(BagIcons.Pulse, blue) },
                        trailing = { BagSwitch(t.noise) { tun(t.copy(noise = it)) } },
                        onClick = toggleOf(t.noise) { tun(t.copy(noise = it)) })
                }

                // RuStore apps card
                Plate {
                    STLabel("ПРИЛОЖЕНИЯ")
                    Spacing(14.dp)
                    // Before settings loads, the switch shows off. On change, the store is written
                    // first, then re-read, then the new value is pushed to the tunnel controller.
                    BagRow(
                        "Мьют RuStore",
                        "только выбранные приложения",
                        leading = { BagPlate(BagIcons.Pulse, orange) },
                        trailing = { BagSwitch(settings?.rustoreMute ?: false) { v ->
                            scope.launch { s.setRustoreMute(v); settings = s.getSettings(); tunnel.setRustoreMute(v) }
                        } },
                    )
                    BagDivider()
                    BagRow(
                        "Фильтр РКН",
                        "убирать заблокированные РКН URL в RuStore · включая заглушку (stub.apk)",
                        leading = { BagPlate(BagIcons.Lock, green) },
                        trailing = { BagSwitch(settings?.rkn ?: false) { v ->
                            scope.launch {
                                // Enabling calls the controller first, and the store is set only
                                // if that succeeds. On failure rknErr becomes true only when the
                                // exception is a RuntimeException whose message contains "429".
                                // Any other failure leaves the switch at the stored value with no
                                // message.
                                if (v) {
                                    val r = tunnel.enableRkn()
                                    if (r.isSuccess) { s.setRkn(true); settings = s.getSettings() }
                                    else { rknErr = (r.exceptionOrNull() as? RuntimeException)?.message.orEmpty().contains("429") }
                                } else {
                                    // On a failed disable nothing is written, so the switch stays
                                    // on.
                                    tunnel.disableRkn().onSuccess { s.setRkn(false); settings = s.getSettings() }
                                }
                            }
                        } },
                    )
                }

                // Appearance card
                Plate {
                    STLabel("ОФОРМЛЕНИЕ")
                    Spacing(14.dp)
                    BagRow(
                        "Тёмная тема",
                        leading = { BagPlate(BagIcons.Moon, BagTheme.md3.primary) },
                        trailing = { BagSwitch(dark ?: false) { v -> dark = v; scope.launch { s.setDark(v) } } },
                    )
                    BagDivider()
                    BagRow(
                        "Тема из обоев",
                        "динамический цвет Material You",
                        leading = { BagPlate(BagIcons.Shield, red) },
                        trailing = { BagSwitch(dynamic ?: true) { v -> dynamic = v; scope.launch { s.setDynamic(v) } } },
                    )
                }

                STNote(tr("EXPERT") + " · 9 " + tr("тапов по заголовку откроют дополнительные режимы обхода."))

                // Survey — tap to open the mobile-app questionnaire.
                Plate(onClick = onTrack) {
                    BagRow("Hiddify · RKNsoperator",
                        leading = { BagPlate(BagIcons.Check, green) })
                    BagDivider()
                    STLabel(SURVEY_URL)
                }

                Spacing(8.dp)
                STLabel("Bag")
            }
        }
    }

    // Drawn after the Box, so the selector renders over the cards. A pick is forwarded to the
    // callback captured when the sheet was built.
    sheet?.let { sh ->
        BagSelector(sh.title, sh.options, sh.value, onPick = { sh.onPick(it) }, onDismiss = { sheet = null })
    }

    // Show a Toast for a freshly-triggered RknFilter error (429 rate limits).
    if (rknErr) {
        // The Unit key still reruns on each error, because resetting rknErr removes this effect
        // from composition. A later true value then enters it afresh and runs the block again.
        LaunchedEffect(Unit) {
            rknErr = false
            android.widget.Toast.makeText(ctx,
                tr("Не удалось изменить RuStore фильтры. Попробуйте через минуту."),
                android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
