/*
 * Builds the VPN client's home screen from the view model's UI state. HomeScreen collects `vm.ui`
 * once and passes the resulting State object down, so children read `uiState.value` when they need
 * it. It measures the window and chooses one of three layouts: two panes side by side, one
 * scrolling column, or one fixed column. It then calls homeScreenContent with a mode number that
 * decides which blocks each pane draws: power button, state caption, status line, speed card and
 * graph, game mode, plan and subscription cards, notices, and the server picker. Buttons in the
 * cards call `tunnel.api` from composition-scoped coroutines, and some choices are kept in
 * UiPrefs.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.data.api.GameStatus
import pro.zenridor.bag.data.api.SpecialQuota
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.LocalLiteGraphics
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagChip
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagProgressBar
import pro.zenridor.bag.design.components.BagSwap
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.FlagBadge
import pro.zenridor.bag.design.components.PowerButton
import pro.zenridor.bag.design.components.MatrixRain
import pro.zenridor.bag.design.components.ProbingDots
import pro.zenridor.bag.design.components.bagClickable
import pro.zenridor.bag.design.components.bagGlass
import pro.zenridor.bag.design.splash.BackdropFade
import pro.zenridor.bag.design.splash.fadingVerticalScroll
import pro.zenridor.bag.domain.BagConnectionError
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.domain.dayMonthText
import pro.zenridor.bag.domain.daysLeft
import pro.zenridor.bag.domain.deviceLimitText
import pro.zenridor.bag.domain.deviceRevokedText
import pro.zenridor.bag.domain.elapsedText
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatBytesLeft
import pro.zenridor.bag.domain.formatSpeed
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.domain.isDeviceLimit
import pro.zenridor.bag.domain.isDeviceRevoked
import pro.zenridor.bag.domain.nowEpochMillis
import pro.zenridor.bag.domain.parseIsoMillis
import pro.zenridor.bag.domain.untilText
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.NoPermissions
import pro.zenridor.bag.platform.gameModeSupported
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.platform.payLinksAllowed
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.presentation.notices.NoticesStore
import pro.zenridor.bag.presentation.update.UpdateBanner
import pro.zenridor.bag.presentation.update.UpdateFlow
import pro.zenridor.bag.tunnel.ApiTunnelController
import pro.zenridor.bag.tunnel.DemoMode

/**
 * Floor for the speed graph's vertical scale, in the same units as the download samples.
 * SpeedGraph uses the same value as a literal.
 */
private const val GRAPH_FLOOR = 32_000f

/**
 * Seconds after which a connect or server switch changes its caption to the "a bit longer" text.
 * homeScreenContent uses the same value as a literal 8.
 */
private const val SLOW_HINT_S = 8
/**
 * Seconds after which a racing connect shows the detour caption. connectingSeconds stops counting
 * at this same value.
 */
private const val SLOW_RESERVE_S = 18
/**
 * Number of samples the speed graph is sized around. SpeedGraph keeps up to 31 samples, and
 * drawSpeedGraph spaces them 29 intervals apart.
 */
private const val GRAPH_N = 30

/**
 * Entry point of the home screen. Nullable callbacks and the nullable device are replaced with
 * no-ops or NoPermissions before use, so children never see null for them.
 */
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    matrix: Boolean,
    tunnel: ApiTunnelController? = null,
    onToggle: () -> Unit,
    onChooseServer: () -> Unit,
    device: DevicePermissions? = NoPermissions,
    onDevices: (() -> Unit)? = {},
    notices: NoticesStore? = null,
    onNotices: (() -> Unit)? = {},
    prefs: UiPrefs? = null,
    onOwn: ((Int) -> Unit)? = {},
) {
    // The State object is kept as well as the delegated `ui`, so child composables can take it and
    // read `.value` inside their own scope.
    val uiState = vm.ui.collectAsState()
    val ui by uiState
    val st = ui.state
    // Remember the connected server.
    val connected = st as? TunnelState.Connected
    // Keyed on the connected server's label, so the effect runs again only when the label changes.
    // When not connected the key is null, the effect still runs, and the `let` does nothing.
    LaunchedEffect(connected?.server?.label) {
        (st as? TunnelState.Connected)?.server?.let {
            // Stores the name the way the picker shows it: the country for an auto-picked public
            // server, or the label otherwise, together with its country code.
            prefs?.rememberLastServer(shownName(it, ui), it.countryCode)
        }
    }
    // Nothing is drawn until the first Status arrives. The effect above is registered before this
    // return, so it still runs.
    val s = ui.status ?: return
    // Busy if either the view model is working or the tunnel state reports itself busy.
    val busy = ui.busy || st.isBusy
    // Connecting: busy, not up yet and not tearing down.
    val connecting = busy && !st.isUp && !ui.disconnecting
    Box(Modifier.fillMaxSize()) {
        // Matrix shown only while connecting; the fade softens its exit.
        if (matrix) {
            // The rain fades in with the default spec and fades out over 700 ms once the connect
            // finishes or is cancelled.
            AnimatedVisibility(connecting, enter = fadeIn(), exit = fadeOut(tween(700))) {
                MatrixRain(BagColors.brand, 0.62f, Modifier.fillMaxSize())
            }
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Wide means landscape and short. At 800×480 dp, 800 > 624 and 480 < 500, so wide. At
            // 1000×700 dp the height is 500 or more, so not wide.
            val wide = maxWidth > maxHeight * 1.3f && maxHeight < 500.dp
            // The outer height is saved so that panes built with flip = true can size themselves
            // against the whole screen, not their own unbounded scroll box.
            val screenH = maxHeight
            // Side cards (notices, own servers, server picker). homeScreenContent draws them
            // itself in mode 2; the single-column layouts call them after the pane.
            val bottom: @Composable () -> Unit = {
                SideCards(notices, tunnel, s, busy, onChooseServer, prefs, onNotices ?: {}, vm, onOwn ?: {}, uiState)
            }
            // `c` is passed as scrollMode and `flip` as inlinedSplit. clipToBounds keeps animated
            // content from spilling into the neighbouring pane.
            val pane: @Composable (Modifier, Int, Boolean) -> Unit = { m, c, flip ->
                BoxWithConstraints(m.clipToBounds()) {
                    homeScreenContent(flip, screenH, c, tunnel, device ?: NoPermissions, s, st, busy, onToggle,
                        connecting, bottom, uiState, vm, prefs, onDevices ?: {})
                }
            }
            // Example for scroll: a phone 700 dp tall scrolls because 700 < 800. A desktop window
            // 600 dp tall does not, because 600 ≥ 480. Any font scale above 1 also scrolls, unless
            // the layout is wide.
            val desk = LocalBagLayout.current == BagLayout.Desktop
            // Scroll when the window is short or text is scaled up.
            val scroll = !wide &&
                (maxHeight < (if (desk) 480.dp else 800.dp) || LocalDensity.current.fontScale > 1f)
            // Two panes. Mode 1 draws only the power button, caption and status, centred. Mode 2
            // draws the speed card, chips, notices and then the side cards.
            if (wide) {
                Row(Modifier.fillMaxSize().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 12.dp)) {
                    pane(Modifier.weight(1f).fillMaxHeight(), 1, false)
                    Spacer(Modifier.width(20.dp))
                    pane(Modifier.weight(1f).fillMaxHeight(), 2, false)
                }
            } else if (scroll) {
                // The Box lets the bottom fade sit over the scrolling column.
                Box(Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .fadingVerticalScroll()
                            .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 36.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // flip = true makes homeScreenContent size against screenH and leave out
                        // its own verticalScroll, because this outer column already scrolls.
                        pane(Modifier.fillMaxWidth(), 0, true)
                        // The side cards scroll together with the pane content.
                        bottom()
                    }
                    // A 40 dp fade drawn over the last content. The 36 dp bottom padding above
                    // lets the last card scroll out from under it.
                    BackdropFade(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(40.dp))
                }
            } else {
                // Fixed column. The pane takes the height left after the side cards. In mode 0 the
                // pane shows inlined content when it is at least 540 dp tall; below that it
                // scrolls itself.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    pane(Modifier.weight(1f).fillMaxWidth(), 0, false)
                    bottom()
                }
            }
        }
    }
}

// Counts seconds while connecting, stopping at 18.
@Composable
private fun connectingSeconds(): Int {
    // homeScreenContent calls this only while connecting or switching. When that branch leaves
    // composition the remembered count is dropped, so each new attempt starts at 0.
    var s by remember { mutableIntStateOf(0) }
    // Counts one per second and then ends the loop. Eighteen seconds after the start the value
    // stays at 18, which is the highest step any caption checks.
    LaunchedEffect(Unit) { while (s < 18) { delay(1_000); s = s + 1 } }
    return s
}

/**
 * Example: with a specific server chosen, the label is shown. In auto mode a public server with
 * country "Germany" shows "Germany". An own server, or one with an empty country, shows its label.
 */
private fun shownName(s: BagServer, ui: HomeUi) =
    when (ui.selection) {
        is ServerSelection.Server -> s.label
        else -> if (!s.own && s.country.isNotEmpty()) s.country else s.label
    }

// This part of the home screen file holds the status line shown under the connect control.
// It picks the text and style for each tunnel state and draws the traffic and session details.
// Members used here, declared in other parts of the file:
// private fun shownName(s: BagServer, ui: HomeUi): String
// @Composable private fun SessionTimer(sinceIso: String, style: TextStyle, bare: Boolean, oneLine: Boolean)
// @Composable private fun TrafficRow(up: Double, down: Double, upTotal: Long, downTotal: Long)
@Composable
private fun StatusLine(ui: HomeUi, status: Status, vm: HomeViewModel, shaky: Boolean, traffic: Boolean = true) {
    // Both styles come from the hint typography at 13.5 sp. `warn` only changes the colour.
    val hint = BagTypography.hint.copy(fontSize = 13.5.sp)
    val warn = hint.copy(color = BagColors.warn)
    // A disconnect is in flight: say nothing.
    if (ui.disconnecting) return
    // Every branch draws at most a short text block. The Connected branch alone also draws the
    // server pill, the PQ note and the traffic row.
    when (val st = ui.state) {
        is TunnelState.Waiting -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // `protected` picks between the "no network, will reconnect when it appears" wording
            // and the plain "waiting for network" wording.
            Text(
                if (st.protected) tr("Нет сети. Подключусь сам, когда она появится")
                else tr("Жду сеть, подключусь сам"),
                textAlign = TextAlign.Center, style = warn,
            )
            // A reason of "no_network" suppresses the second line. Otherwise the text comes from
            // vm.errorText for an Error state, and stays empty when there is none.
            val why = if (status.reason == "no_network") ""
                else (ui.state as? TunnelState.Error)?.let { vm.errorText(it.error) } ?: ""
            if (why.isNotEmpty()) Text(why, textAlign = TextAlign.Center, style = hint)
        }
        is TunnelState.Connecting -> Text(
            tr("Нажмите ещё раз, чтобы отменить"),
            textAlign = TextAlign.Center, style = hint,
        )
        is TunnelState.Reconnecting -> {
            // "switching" = moving to another server.
            val switching = status.state == "switching"
            // status.state is checked before status.detail, so a switch reported together with
            // service_down still reads as switching. It is still drawn in the amber style.
            val msg = when {
                switching -> tr("Переключаю сервер…")
                // service_down = the tunnel service is being restarted; checked before
                // the generic network-change fallback.
                status.detail == "service_down" -> tr("Перезапускаю туннель…")
                else -> tr("Сеть сменилась, переподключаюсь…")
            }
            // A service restart is shown in amber; a network switch is neutral.
            val sStyle = if (status.detail == "service_down") warn else hint
            Text(msg, textAlign = TextAlign.Center, style = sStyle)
        }
        is TunnelState.Connected -> {
            // ui.busy while Connected means a server change is under way. The tunnel stays up
            // through the old server until the new one is ready.
            if (ui.busy) {
                // The tunnel still runs through the previous server while another is picked.
                Text(tr("Интернет пока работает через прежний сервер"),
                    textAlign = TextAlign.Center, style = hint)
            } else if (st.degraded) {
                // Tunnel up but unstable: say that a better server is being picked,
                // with other wording while a switch is in progress.
                val searching = status.state == "switching"
                Text(
                    text = if (searching) tr("Переключаю сервер…")
                        else tr("Связь нестабильна, подбираю сервер получше…"),
                    textAlign = TextAlign.Center, style = hint,
                )
            } else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The server pill with the session timer is shown only when traffic is on.
                if (traffic) {
                    // The pill is clipped to a 999 dp radius, which turns it into a capsule at any
                    // height.
                    Row(
                        modifier = Modifier
                            .bagGlass(RoundedCornerShape(999.dp))
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The flag and its spacer appear only when the server has a country code.
                        if (st.server.countryCode.isNotEmpty()) {
                            FlagBadge(st.server.countryCode, 20.dp)
                            Spacer(Modifier.width(10.dp))
                        }
                        val name = shownName(st.server, ui)
                        // weight with fill = false lets a long name shrink and ellipsize, so the
                        // dot and the timer keep their full width.
                        Text(
                            name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(10.dp))
                        Box(Modifier.size(6.dp).clip(CircleShape).background(BagColors.brand))
                        Spacer(Modifier.width(10.dp))
                        // bare = true shows just the elapsed time, without the "online for"
                        // prefix.
                        SessionTimer(
                            st.sinceIso,
                            style = TextStyle(
                                color = BagColors.text, fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                            bare = true,
                        )
                    }
                }
                // postQuantum is checked before pqMode. When PQ is active the teal note wins; when
                // PQ was asked for but this server lacks it, the plain note shows. The 4 dp gap is
                // added only when the pill is drawn above.
                if (status.postQuantum) {
                    if (traffic) Spacer(Modifier.height(4.dp))
                    Text(
                        tr("Квантовая защита включена"),
                        textAlign = TextAlign.Center,
                        style = hint.copy(color = BagColors.teal, fontSize = 12.sp),
                    )
                } else if (status.pqMode) {
                    if (traffic) Spacer(Modifier.height(4.dp))
                    Text(
                        tr("На этом сервере нет квантовой защиты. Связь зашифрована обычным способом"),
                        textAlign = TextAlign.Center, style = hint.copy(fontSize = 12.sp),
                    )
                }
                // Live rates come from the UI state; the byte totals come from the Connected state
                // itself.
                if (traffic) {
                    Spacer(Modifier.height(8.dp))
                    TrafficRow(ui.upRate, ui.downRate, st.up, st.down)
                }
            }
        }
        is TunnelState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // One error value drives both the text and the decisions below.
            val raw = st.error
            val text = vm.errorText(raw)
            // Hide the whole error block when another VPN holds the tunnel.
            val rivalActive = raw is BagConnectionError.OtherVpnDetected && status.conflict.isNotEmpty()
            // An empty error text hides the whole block, including the retry hint and the
            // find-working button.
            if (text.isNotEmpty() && !rivalActive) {
                // Shaky failures are shown in amber; the rest is informational.
                Text(text, textAlign = TextAlign.Center,
                    style = if (shaky) warn else hint)
                // When the core is already resuming, the "nothing to press" note is shown instead
                // of the find-working button.
                if (status.resuming) {
                    // The connection will come back by itself.
                    Spacer(Modifier.height(4.dp))
                    Text(
                        tr("Переподключусь сам, нажимать ничего не нужно"),
                        textAlign = TextAlign.Center, style = hint,
                    )
                } else if (vm.canFindWorking(raw) && !ui.busy) {
                    Spacer(Modifier.height(4.dp))
                    // remember(vm) keeps the same click lambda across recompositions. The empty
                    // trailing lambda is the button's content slot.
                    BagTextButton(tr("Найти рабочий сервер"), onClick = remember(vm) { { vm.findWorking() } }) {
                    }
                }
            }
        }
        else -> Text(
            if (!ui.busy) tr("Нажмите на кнопку, чтобы включить")
            else tr("Нажмите ещё раз, чтобы отменить"),
            textAlign = TextAlign.Center, style = hint,
        )
    }
}

@Composable
private fun SessionTimer(
    sinceIso: String,
    style: TextStyle,
    bare: Boolean = false,
    oneLine: Boolean = false,
) {
    // Parsed once per sinceIso. A new session string parses again; an unparsable one gives null.
    val since = remember(sinceIso) { parseIsoMillis(sinceIso) }
    // Holds the current time so each tick causes a recomposition of this timer alone.
    val now = remember { androidx.compose.runtime.mutableLongStateOf(nowEpochMillis()) }
    // Ticks once a second while the screen is visible.
    LaunchedEffect(Unit) {
        while (true) {
            // Each pass waits for awaitOnScreen, then one second, then reads the clock. The first
            // update therefore comes about a second after the timer appears.
            awaitOnScreen()
            delay(1000)
            now.value = nowEpochMillis()
        }
    }
    // A null parse draws nothing, and leaves no blank space.
    if (since != null) {
        val text =
            if (bare) {
                // Example: since = t and now = t + 330 000 ms, so elapsedText gets 330 000, which
                // is five and a half minutes.
                elapsedText(now.value - since)
            } else {
                trf("в сети {time}", "time" to elapsedText(now.value - since))
            }
        Text(
            text,
            style = style.copy(fontFeatureSettings = "tnum"),
            softWrap = !oneLine, maxLines = 1,
        )
    }
}

/** Speed card with download/upload rates and an optional session timer. */
@Composable
private fun SpeedCard(
    up0: Double,
    down0: Double,
    graph: Boolean = true,
    sinceIso: String? = null,
) {
    // SpeedPreview values override the live ones.
    val dlFinal = SpeedPreview.down ?: down0
    // The same preview rule is applied to upload.
    val upFinal = SpeedPreview.up ?: up0
    BagCard(Modifier.fillMaxWidth()) {
        // The graph gets the live `down0`, because SpeedGraph applies the preview itself and is
        // keyed on the live value. The figures get the preview-adjusted values.
        SpeedCardContent(graph, down0, dlFinal, upFinal, sinceIso)
    }
}

// Draws the recent download speed as a graph with an animated reveal and shift.
@Composable
private fun SpeedGraph(down0: Double, modifier: Modifier) {
    // A preview curve, when set, replaces the live samples.
    val preview = SpeedPreview.points
    // The value to append on each tick, with the preview value taking priority.
    val sample = SpeedPreview.down ?: down0
    // Created once per composition. With a preview it starts holding the preview curve; in live
    // mode it starts empty and grows one sample per change.
    val points = remember {
        mutableStateListOf<Float>().apply { preview?.let { addAll(it) } }
    }
    val lite = LocalLiteGraphics.current
    val shift = remember { Animatable(0f) }
    // Keyed on the live value, so a change appends one sample. Two equal readings in a row do not
    // relaunch the effect, so the repeat adds no sample.
    LaunchedEffect(down0) {
        if (preview == null) {
            // Negative rates are stored as 0.
            points += sample.toFloat().coerceAtLeast(0f)
            // Keeps at most 31 samples. The 32nd append drops the oldest.
            while (points.size > 31) points.removeAt(0)
            // Only a peak of at least 4000 triggers the slide animation.
            val spike = (points.maxOrNull() ?: 0f) >= 4_000f
            // Lite graphics skip the slide. It also needs at least two points, because one point
            // has nothing to slide between.
            if (!lite && spike && points.size > 1) {
                // Slide 1 -> 0 so the already drawn graph glides in as the new
                // sample enters.
                shift.snapTo(1f)
                // drawSpeedGraph subtracts `shift × step` from every x. At 1 all points sit one
                // step further left; animating to 0 moves them right until the newest sample
                // reaches the right edge.
                shift.animateTo(0f, tween(500, easing = FastOutSlowInEasing))
            }
        }
    }
    // The axis never drops below a fixed floor; animate it so a new peak
    // glides in instead of snapping.
    val topMbit = animateFloatAsState(
        targetValue = (points.maxOrNull() ?: 0f).coerceAtLeast(32_000f),
        animationSpec = tween(
            durationMillis = if (lite) 0 else 900,
            easing = FastOutSlowInEasing,
        ),
    )
    // Starts hidden only for a live, non-lite graph. A preview or lite graph starts fully drawn.
    val revealProgress = remember { Animatable(if (!lite && preview == null) 0f else 1f) }
    // Runs once per entry into composition. When the value is already 1, animateTo has nothing to
    // do.
    LaunchedEffect(Unit) {
        revealProgress.animateTo(1f, animationSpec = tween(700, easing = BagMotion.enter))
    }
    Canvas(
        modifier.graphicsLayer {
            // An offscreen layer is needed so the DstIn mask in drawSpeedGraph fades only this
            // graph's own pixels, not the card behind it.
            compositingStrategy = CompositingStrategy.Offscreen
            // clip trims the line and fill, which drawSpeedGraph extends one step past the right
            // edge.
            clip = true
        },
    ) {
        drawSpeedGraph(points, shift, revealProgress, topMbit)
    }
}

// Lays out the upload and download figures over a speed graph inside a card.
@Composable
private fun TrafficRow(up: Double, down: Double, upTotal: Long, downTotal: Long) {
    // The Box is sized by the Row of figures. The graph fills that same box behind them.
    BagCard(padding = 12.dp) { Box(contentAlignment = Alignment.TopStart) {
        // matchParentSize keeps the graph from affecting the card's size. The top padding and 0.55
        // alpha keep it behind the numbers.
        SpeedGraph(down, Modifier.matchParentSize().padding(top = 10.dp).alpha(0.55f))
        Row(Modifier.alpha(0.95f).padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Upload cell in blue, then download in the brand colour, each with its session total
            // underneath.
            cell(BagIcons.ArrowUp, BagColors.blue, up, upTotal)
            Spacer(Modifier.width(20.dp))
            cell(BagIcons.ArrowDown, BagColors.brand, down, downTotal)
        }
    } }
}

@Composable
private fun ServerPicker(
    ui: HomeUi,
    status: Status,
    locked: Boolean,
    onChoose: () -> Unit,
    lastLabel: String = "",
    lastCountry: String = "",
) {
    // The state is read once for the server and in-flight checks below.
    val state = ui.state
    // Показываем сервер, занятый туннелем или идущий в подключение, иначе выбранный.
    val current = (state as? TunnelState.Connected)?.server
        ?: (state as? TunnelState.Connecting)?.server
        ?: ui.selectedServer
    // Только реальное подключение — НЕ UI-задержка disconnect.
    val inFlight = !ui.disconnecting && !state.isUp && (ui.busy || state.isBusy)
    // Последний сервер показываем, только когда нет ни текущего, ни подключения.
    val showLast = current == null && !status.connected && !inFlight &&
        !ui.disconnecting && lastLabel.isNotEmpty()
    // Заблокированная карточка слегка приглушается.
    val lockAlpha by animateFloatAsState(
        targetValue = if (locked) 0.78f else 1f,
        animationSpec = tween(200, easing = BagMotion.enter),
    )
    // Auto mode changes both the icon and the wording in ServerPickerContent.
    val isAuto = ui.selection is pro.zenridor.bag.domain.ServerSelection.Auto

    // Example: connected to an auto-picked server in Germany gives "Germany". With nothing current
    // and showLast true, it gives the saved label. Otherwise it is null.
    val autoCountry: String? = current?.let { shownName(it, ui) }
        ?: lastLabel.takeIf { showLast }

    // `locked` is the busy flag from SideCards. Passing a null onClick while busy removes the tap
    // action; lockAlpha dims the card.
    BagCard(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Reading the animated alpha inside the graphicsLayer block defers the read to the
                // draw phase, so the fade does not recompose the card content.
                alpha = lockAlpha
            },
        onClick = if (locked) null else onChoose,
    ) {
        ServerPickerContent(
            auto = isAuto,
            showLast = showLast,
            lastCountry = lastCountry,
            s = current,
            status = status,
            connecting = inFlight,
            lastLabel = lastLabel,
            ui = ui,
            autoCountry = autoCountry,
        )
    }
}

@Composable
private fun GameLine(g: pro.zenridor.bag.data.api.GameStatus, connected: Boolean) {
    // Parts are joined with " · ". Running game names come first, then the ping summary when
    // connected.
    val parts = ArrayList<String>()
    if (g.running.isNotEmpty()) parts += g.running.joinToString(", ")
    // Потери или джиттер от 15 мс — связь нестабильна.
    val spiking = g.lost > 0 || g.jitterMs >= 15
    if (connected) {
        parts += when {
            // No game and no samples asks the user to start a game. Samples 0 with a game running
            // means measuring is still in progress.
            g.running.isEmpty() && g.samples == 0 -> tr("запустите игру — замерю пинг")
            g.samples == 0 -> tr("меряю пинг…")
            // Every sample lost (lost ≥ samples) counts as no reply from the server.
            g.lost >= g.samples -> tr("сервер не отвечает")
            else -> {
                // Example: rtt 45, jitter 20, lost 0 gives the ping-45-ms text followed by the
                // spikes-up-to-20-ms text. Any loss shows the packet-loss text instead of the
                // jitter text.
                val ping = trf("пинг {ms} мс", "ms" to g.rttMs.toString())
                val tail = when {
                    g.lost > 0 -> tr("теряются пакеты")
                    spiking -> trf("рывки до {j} мс", "j" to g.jitterMs.toString())
                    else -> tr("стабильно")
                }
                "$ping · $tail"
            }
        }
    }
    // The hint needs a connection and a running game. A local-network cause is checked before a
    // heavy download.
    val hint: String? = when {
        !connected || g.running.isEmpty() -> null
        g.local -> tr("Рывки из-за вашей сети: Wi-Fi или провайдер")
        g.heavy -> tr("Идёт загрузка — пинг может прыгать")
        else -> null
    }
    // Example: disconnected with no running games leaves parts empty, so neither the line nor the
    // hint is drawn.
    if (parts.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The amber colour needs both spikes and a connection, so stale numbers seen while offline
        // stay neutral.
        BagIcon(BagIcons.Bolt, 14.dp, if (spiking && connected) BagColors.warn else BagColors.purple)
        Spacer(Modifier.width(6.dp))
        Text(
            parts.joinToString(" · "),
            color = if (spiking && connected) BagColors.warn else BagColors.hint,
            fontSize = 12.5.sp,
            textAlign = TextAlign.Center,
        )
    }
    if (hint != null) {
        Spacer(Modifier.height(4.dp))
        // The 20 dp start padding is the 14 dp icon plus the 6 dp spacer, which lines the hint up
        // under the text.
        Text(hint, color = BagColors.warn, fontSize = 11.5.sp, modifier = Modifier.padding(start = 20.dp))
    }
}

// Shows a notice after a crash of the UI or the core and lets the user send or dismiss a report.
@Composable
private fun CrashNotice(
    tunnel: ApiTunnelController,
    device: DevicePermissions,
    coreCrashed: Boolean,
) {
    // The epoch changes when the tunnel service restarts, and it is used as a remember key just
    // below.
    val epoch by tunnel.serviceEpoch.collectAsState()
    // Re-read the stored UI crash whenever the service restarts or the core crash flag changes.
    val uiCrash = remember(coreCrashed, epoch) { device.uiCrash() }
    // done and busy live only in this composition. Leaving the screen and coming back resets them,
    // and the notice appears again if a crash is still recorded.
    val doneState = remember { mutableStateOf(false) }
    var done by doneState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()
    // Hidden once handled, or when neither a core crash nor a stored UI crash exists.
    if (done || (!coreCrashed && uiCrash == null)) return
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalAlignment = Alignment.End) {
        // While sending, the text says the report is being sent and the action label is null, so
        // no button is offered.
        BagNotice(
            if (busy) tr("Отправляю отчёт…") else tr("В прошлый раз приложение закрылось с ошибкой. Отправьте отчёт, чтобы мы её исправили."),
            BagColors.Warn,
            BagIcons.Warning,
            if (busy) null else tr("Отправить отчёт"),
            { crashNoticeOnSend(scope, busyState, tunnel, uiCrash, device, doneState) },
        )
        // The dismiss link is hidden while a send is in flight.
        if (!busy) {
            // Hides the notice at once, without waiting for the service.
            BagTextButton(tr("Не отправлять"), { crashNoticeOnDismiss(device, scope, doneState, tunnel) }, color = BagColors.Hint)
        }
    }
}

/** Free-plan traffic nudge card: shown once the plan's traffic is nearly or fully used,
 *  offering a trial or a subscription, and dismissible per stage. */
@Composable
private fun FreeNudge(p: FreePlan, tunnel: ApiTunnelController, prefs: UiPrefs?) {
    // Nothing is shown without a positive limit or without prefs to store the snooze.
    if (p.limitBytes <= 0 || prefs == null) return
    // Stage: out (limit reached) or near (≥80% used); below that nothing is shown.
    val out = p.usedBytes >= p.limitBytes
    // Example: limit 5 000 000 000, used 4 100 000 000. Since 4.1e9 ≥ 4e9 the stage is "near".
    // Used 3 900 000 000 returns early.
    val stage = when {
        out -> "out"
        p.usedBytes >= p.limitBytes * 8 / 10 -> "near"
        else -> return
    }
    // A trial counts only when it is available and lasts at least one day.
    val trialEligible = p.trialAvailable && p.trialDays > 0
    val payOk = payLinksAllowed
    if (!trialEligible && !payOk) return  // nothing actionable
    // The snooze is stored per stage, so moving from "near" to "out" shows the card again even
    // after "near" was dismissed.
    if (prefs.nudgeSnoozedUntil(stage) > nowEpochMillis()) return  // dismissed this stage
    val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    // Reports "shown" once per stage each time the card enters composition. A failure is ignored.
    LaunchedEffect(stage) { runCatching { tunnel.api.freeNudge(stage, "shown") } }

    // Clamped so that over-use shows 0 left instead of a negative amount.
    val left = (p.limitBytes - p.usedBytes).coerceAtLeast(0L)
    // An empty date falls through to the body text that has no date.
    val resetDate = dayMonthText(p.resetsAt)
    // Headline = what happened (remaining / exhausted); body = the detail
    // (reset date / subscription benefits).
    val title = if (stage == "out") tr("Бесплатные гигабайты закончились")
                else trf("Осталось {left} бесплатно", "left" to formatBytesLeft(left))
    val body = when {
        stage == "out" && resetDate.isNotEmpty() ->
            trf("Снова будут {date}. С подпиской — без лимита и все страны уже сейчас.", "date" to resetDate)
        stage == "out" -> tr("С подпиской — без лимита и все страны уже сейчас.")
        else -> tr("С подпиской — без лимита и все страны.")
    }
    // Amber when the traffic is used up, brand colour when it is only close.
    val tone = if (stage == "out") BagColors.warn else BagColors.brand
    // The busy label wins. Otherwise a trial offer with a pluralised day count, else the
    // subscription label.
    val label = when {
        busy -> tr("Включаю…")
        trialEligible -> plural3(p.trialDays, "Попробовать {n} день бесплатно",
            "Попробовать {n} дня бесплатно", "Попробовать {n} дней бесплатно")
        else -> tr("Оформить подписку")
    }
    // Tapping the button starts the trial when one is on offer, otherwise the payment.
    val start: () -> Unit = {
        if (!busy) {
            // The busy guard and flag stop a second tap from starting a second request.
            busy = true; err = null
            scope.launch {
                runCatching {
                    // An exception thrown here is caught, its message goes into err, and busy is
                    // cleared either way.
                    if (trialEligible) freeNudgeTrial(tunnel, stage, errState, busyState) else freeNudgePay(tunnel, stage)
                }.onFailure { err = it.message }
                busy = false
            }
        }
    }
    // After a failure the notice shows err instead of the body. Dismissing calls
    // prefs.dismissNudge with the stage and the out flag, and reports "dismissed" in the
    // background with failures ignored.
    Spacer(Modifier.height(12.dp))
    // Shared notice card; "Не сейчас" snoozes this stage.
    BagNotice(
        text = err ?: body,
        tone = tone,
        icon = BagIcons.Crown,
        actionLabel = label,
        onAction = start,
        title = title,
        dismissLabel = tr("Не сейчас"),
        onDismiss = {
            prefs.dismissNudge(stage, out)
            scope.launch { runCatching { tunnel.api.freeNudge(stage, "dismissed") } }
        },
    )
}

/** RU plural-category pick (one/few/many). */
private fun plural3(n: Int, one: String, few: String, many: String): String {
    val mod10 = n % 10
    val mod100 = n % 100
    // Example: 1, 21 and 101 take `one`; 2, 3, 4 and 22 take `few`; 5, 11 to 14, and 25 take
    // `many`. The chosen form then has {n} filled in.
    val form = when {
        mod10 == 1 && mod100 != 11 -> one
        mod10 in 2..4 && mod100 !in 12..14 -> few
        else -> many
    }
    return trf(form, "n" to n.toString())
}

// Последний удачный ответ: между экранами — в памяти, между запусками приложения — в prefs.
// Last known free plan; seeds the free-plan flag before the card has loaded.
private var lastFreePlan: FreePlan? = null

/** "Бесплатные N ГБ в неделю": неактивный тариф — призыв включить (одно нажатие), активный —
 *  остаток. `refresh` — причина перечитать тариф. Активный тариф у владельца безлимитной
 *  ноды (unlimited) не показывается. */
@Composable
private fun FreePlanCard(tunnel: ApiTunnelController, refresh: String = "", prefs: UiPrefs? = null, unlimited: Boolean = false, onActive: (Boolean) -> Unit = {}) {
    // Seeded from the in-memory plan first, then from the JSON saved in prefs. A blank or
    // undecodable JSON leaves it null until the first fetch.
    val planState = remember {
        mutableStateOf(
            lastFreePlan ?: prefs?.freePlanJson?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { BagApi.json.decodeFromString(FreePlan.serializer(), it) }.getOrNull() },
        )
    }
    var p by planState
    // Runs after each successful composition, so another card instance and the freeOn seed in
    // homeScreenContent see the newest plan.
    SideEffect { lastFreePlan = p }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Смена демо-сцены перезапускает опрос тарифа.
    val demo by DemoMode.scene.collectAsState()
    // Тариф перечитывается раз в минуту, и только пока экран виден.
    LaunchedEffect(refresh, demo) {
        // The loop is cancelled and started again whenever `refresh` or the demo scene changes.
        // The expire|total key from homeScreenContent therefore triggers an immediate re-read when
        // the subscription changes.
        while (true) {
            awaitOnScreen()
            // The fetched plan passes through DemoMode.applyFree before it is stored. A failure
            // keeps the previous plan, and the next try comes a minute later.
            runCatching { DemoMode.applyFree(tunnel.api.freePlan()) }.onSuccess {
                p = it
                prefs?.rememberFreePlan(BagApi.json.encodeToString(FreePlan.serializer(), it))
            }
            delay(60_000)
        }
    }
    // Reports only whether the plan is active. homeScreenContent uses this to hide its
    // subscription traffic bar while the free plan runs.
    LaunchedEffect(p?.active) { onActive(p?.active == true) }
    // Nothing to show until the first plan is known. A plan that is neither available nor active
    // shows nothing either.
    val plan = p ?: return
    if (!plan.available && !plan.active) return
    // An active free plan is hidden for a holder of unlimited traffic.
    if (plan.active && unlimited) return
    if (plan.active) {
        // Clamped so that over-use reads as 0 left.
        val left = (plan.limitBytes - plan.usedBytes).coerceAtLeast(0)
        Spacer(Modifier.height(12.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
            Text(
                trf("Бесплатно: осталось {left} из {limit}", "left" to formatBytesLeft(left), "limit" to formatBytes(plan.limitBytes)),
                style = BagTypography.hint.copy(fontSize = 13.sp),
                color = if (left < plan.limitBytes / 10) BagColors.warn else BagColors.hint,
                textAlign = TextAlign.Center,
            )
            // Кнопка «Без лимита» — только там, где разрешены платёжные ссылки.
            if (payLinksAllowed) {
                val linkShape = RoundedCornerShape(999.dp)
                Text(
                    tr("Без лимита"),
                    Modifier
                        .clip(linkShape)
                        .border(1.dp, BagColors.brand.copy(alpha = 0.45f), linkShape)
                        .bagClickable(shape = linkShape, color = BagColors.brand, haptic = true, onClick = {
                            scope.launch {
                                // Opens the returned enable URL. A failure is only printed, and
                                // the user sees no notice.
                                runCatching { tunnel.api.payInfo() }
                                    .onSuccess { openUrl(it.enableUrl) }
                                    .onFailure { println("[PAY] payInfo: ${it.message}") }
                            }
                        })
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    color = BagColors.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // A zero limit gives an empty bar instead of dividing by zero.
        BagProgressBar(
            if (plan.limitBytes > 0) plan.usedBytes.toFloat() / plan.limitBytes else 0f,
            if (left < plan.limitBytes / 10) BagColors.warn else BagColors.brand,
            Modifier.widthIn(max = 260.dp),
        )
        Spacer(Modifier.height(4.dp))
        // The nudge sits under the bar and decides for itself whether to appear.
        FreeNudge(plan, tunnel, prefs)
        // Returns so the activation pill below is not drawn for an active plan.
        return
    }
    val shape = RoundedCornerShape(999.dp)
    Spacer(Modifier.height(14.dp))
    // The pill is disabled while busy, and the click also checks busy, so a tap cannot start a
    // second activation.
    Row(
        Modifier
            .clip(shape)
            .background(BagColors.brand.copy(alpha = 0.12f))
            .border(1.dp, BagColors.brand.copy(alpha = 0.35f), shape)
            .bagClickable(!busy.value, shape, BagColors.brand, true, onClick = {
                if (busy.value) return@bagClickable
                busy.value = true; error.value = null
                scope.launch {
                    // If `activateFree` throws, the plan is read again, because the switch may have
                    // worked even though the call failed. The error shows only when both calls
                    // fail.
                    runCatching { tunnel.api.activateFree() }.recoverCatching { tunnel.api.freePlan() }
                        .onSuccess { fresh -> p = fresh; error.value = null }
                        .onFailure { error.value = humanError(it.message) }
                    // Cleared after either outcome, so the pill becomes tappable again.
                    busy.value = false
                }
            })
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Animated dots replace the bolt icon while the request runs.
        if (busy.value) ProbingDots() else BagIcon(BagIcons.Bolt, 16.dp, BagColors.brand)
        Spacer(Modifier.width(8.dp))
        Text(
            if (busy.value) tr("Включаю бесплатный тариф…") else tr("Включить бесплатно: 5 ГБ в неделю"),
            fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = BagColors.brand,
        )
    }
    // The error from the last failed activation stays until the next tap clears it.
    error.value?.let {
        Spacer(Modifier.height(8.dp))
        BagNotice(it, BagColors.danger, BagIcons.XCircle)
    }
}

/*
 * Opens the cabinet page: it requests the "tariffs" cabinet link and opens its URL, falling back
 * to the pricing page when the link is missing or is not an https address.
 */
suspend fun openCabinet(api: BagApi) {
    // Any exception from the link request becomes null, and null leads to the fallback page.
    val url = runCatching { api.cabinetLink("tariffs").url }.getOrNull()
    openUrl(if (url != null && url.startsWith("https://")) url else "https://vpn-provider.example/pricing")
}

// Special-mode card: glass panel with icon and title, plus the data-limit
// usage bar when a limit is set.
@Composable
private fun SpecialModeCard(q: SpecialQuota?) {
    // A null quota counts as not exhausted, so the card shows in amber without a usage block.
    val out = q?.exhausted == true
    val tone = if (out) BagColors.Danger else BagColors.Warn
    val shape = RoundedCornerShape(22.dp)
    Spacer(Modifier.height(12.dp))
    Column(
        Modifier
            .fillMaxWidth()
            .bagGlass(shape, tint = tone)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(tone.copy(alpha = 0.16f))
                    .border(1.dp, tone.copy(alpha = 0.3f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { BagIcon(BagIcons.Antenna, color = tone, size = 19.dp) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(tr("Особый режим"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = BagColors.Text)
                Text(
                    if (out) tr("Лимит на сегодня исчерпан") else tr("Интернет ограничен оператором"),
                    fontSize = 13.sp,
                    fontWeight = if (out) FontWeight.SemiBold else FontWeight.Normal,
                    color = tone,
                )
            }
        }
        if (out) {
            Spacer(Modifier.height(8.dp))
            Text(
                tr("Сайты и мессенджеры откроются, когда лимит обновится."),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                color = BagColors.Hint,
            )
        }
        // The usage row and bar need a positive limit. That also keeps the division below away
        // from zero.
        if (q != null && q.limitBytes > 0) {
            val left = (q.limitBytes - q.usedBytes).coerceAtLeast(0)
            // Low when used up or under a tenth left. Example: limit 1 000 MB with 80 MB left is
            // low.
            val low = out || left < q.limitBytes / 10
            val resets = dayMonthText(q.resetsAt)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    if (out) {
                        // When exhausted, the whole limit is shown as used instead of "0 left".
                        trf("Использовано {limit}", "limit" to formatBytes(q.limitBytes))
                    } else {
                        trf(
                            "Осталось {left} из {limit}",
                            "left" to formatBytesLeft(left),
                            "limit" to formatBytes(q.limitBytes),
                        )
                    },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (low) tone else BagColors.Text,
                    modifier = Modifier.weight(1f),
                )
                // The reset date shows only when dayMonthText produced text.
                if (resets.isNotEmpty()) {
                    val resetsLabel = trf("обновится {date}", "date" to resets)
                    Text(
                        resetsLabel,
                        fontSize = 12.sp, color = BagColors.Hint,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // Clamped so over-use fills the bar without passing its end.
            BagProgressBar((q.usedBytes.toFloat() / q.limitBytes).coerceIn(0f, 1f), accent = if (low) tone else BagColors.Brand, modifier = Modifier.fillMaxWidth())
        }
    }
}

// ── Главный экран ───────────────────────────────────

@Composable
private fun cell(icon: BagIcons, c: Color, rate: Double, tot: Long) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A rate of 0 or below greys the icon and, just below, shows a dash instead of a speed.
        BagIcon(icon, 16.dp, if (rate > 0) c else BagColors.hint)
        Spacer(Modifier.width(5.dp))
        // Фиксированная ширина + tabular-цифры.
        Column(Modifier.width(82.dp)) {
            Text(
                if (rate > 0) formatSpeed(rate) else "—", color = if (rate > 0) c else BagColors.hint,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
            Text(
                formatBytes(tot), color = BagColors.hint, fontSize = 10.5.sp, maxLines = 1,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }
    }
}

// Чтение и запись делегатов состояния.
private fun serverPickerLambda0(lockAlpha: State<Float>) = lockAlpha.value
/**
 * Each helper reads or writes one State it is given. The event handlers below use the setters to
 * change composable state from outside composition.
 */
private fun crashNoticeLambda0(epoch: State<Int>) = epoch.value
private fun crashNoticeLambda3(done: MutableState<Boolean>) = done.value
private fun crashNoticeSetDone(done: MutableState<Boolean>, v: Boolean) { done.value = v }
private fun crashNoticeLambda6(busy: MutableState<Boolean>) = busy.value
private fun crashNoticeSetBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun freeNudgeIsBusy(busy: MutableState<Boolean>) = busy.value
private fun freeNudgeSetBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun freeNudgeLambda8(error: MutableState<String?>) = error.value
private fun freeNudgeSetError(error: MutableState<String?>, v: String?) { error.value = v }
private fun freePlanCardLambda2(plan: MutableState<FreePlan>) = plan.value
private fun freePlanCardLambda3(plan: MutableState<FreePlan>, v: FreePlan) { plan.value = v }
private fun freePlanCardLambda6(busy: MutableState<Boolean>) = busy.value
private fun freePlanCardSetBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun freePlanCardLambda9(error: MutableState<String?>) = error.value
private fun freePlanCardSetError(error: MutableState<String?>, v: String?) { error.value = v }
private fun freePlanCardLambda11(demo: State<String>) = demo.value

// Paints the speed graph: its filled area, its line and its fade-out mask.
private fun DrawScope.drawSpeedGraph(
    points: SnapshotStateList<Float>,
    shift: Animatable<Float, AnimationVector1D>,
    reveal: Animatable<Float, AnimationVector1D>,
    top: State<Float>,
) {
    // The graph needs the sample count, the canvas width and height, and the animated scale top.
    val n = points.size
    val w = size.width
    val h = size.height
    // Maps a value to y. Example at density 1 with h = 30, top = 32 000 and v = 16 000: the
    // fraction is 0.5, so y = 30 − 0.5 × 24 − 1 = 17. Values above top are clamped to the highest
    // line.
    fun y(v: Float) = h - (v / top.value).coerceIn(0f, 1f) * (h - 6.dp.toPx()) - 1.dp.toPx()

    // Fixed 29 intervals across the width, shifted left by `shift`; the last point sits at the right edge.
    val step = w / 29
    // Example: w = 290 gives step = 10. With shift 0.5, every point is drawn 5 px further left.
    val off = shift.value * step
    // The newest index n − 1 lands at w − off. With 31 samples, index 0 lands one step left of the
    // visible area.
    fun x(i: Int) = w - (n - 1 - i) * step - off

    val line = Path()
    // With fewer than two samples it draws one slope from zero on the left to the single value, or
    // to zero, on the right.
    if (n < 2) {
        line.moveTo(0f, y(0f))
        line.lineTo(w, y(points.firstOrNull() ?: 0f))
    } else {
        // The path starts at or left of 0, so the curve always enters from the left edge.
        line.moveTo(x(0).coerceAtMost(0f), y(points[0]))
        for (i in 1 until n) {
            val x0 = x(i - 1)
            val x1 = x(i)
            val xm = (x0 + x1) / 2f
            // Both control points sit at the midpoint x. That gives a flat tangent at every sample
            // and smooth S-shaped joins between them.
            line.cubicTo(xm, y(points[i - 1]), xm, y(points[i]), x1, y(points[i]))
        }
        line.lineTo(w + step, y(points[n - 1])) // extend past the right edge
    }

    // The fill follows the line, drops to the bottom right of the visible area, runs back to the
    // start and closes.
    val fill = Path().apply {
        addPath(line)
        lineTo(w + step, h)
        lineTo(x(0).coerceAtMost(0f), h)
        close()
    }

    // Right end sweeps in with `reveal`.
    val sweepLeft = 0f
    // The clip's right edge grows from 0 to the full width as `reveal` goes from 0 to 1.
    val sweepRight = w * reveal.value

    clipRect(left = sweepLeft, top = 0f, right = sweepRight) {
        drawPath(
            path = fill,
            brush = Brush.verticalGradient(
                listOf(BagColors.brand.copy(alpha = 0.28f), Color.Transparent),
            ),
        )
        // The rect drawn next uses DstIn, so it only scales the alpha of what these paths left in
        // the offscreen layer. The left 18% ramps in from fully hidden, the middle stays fully
        // opaque, and the right end falls to 60%.
        drawPath(line, color = BagColors.brand, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    // Fade the extent: transparent at the left, steep into mid, slow to ~60% at the right.
    drawRect(
        brush = Brush.horizontalGradient(
            0f to Color.Transparent,
            0.18f to Color.Black,
            0.94f to Color.Black,
            1f to Color.Black.copy(alpha = 0.6f),
        ),
        blendMode = BlendMode.DstIn,
    )
}

// Content of the server picker row: the chosen server or auto mode, its flag,
// the status line and, while connected, the ping.
@Composable
private fun ServerPickerContent(
    auto: Boolean,
    showLast: Boolean,
    lastCountry: String,
    s: BagServer?,
    status: Status,
    connecting: Boolean,
    lastLabel: String,
    ui: HomeUi,
    autoCountry: String?,
) {
    // Row layout: leading icon or flag, a two-line text column that takes the free width, an
    // optional ping figure, and a chevron.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Priority: auto mode always shows the bolt, then the remembered country's flag, the bolt
        // when there is no server, the server's flag, and finally a generic server icon.
        when {
            auto -> BagIcon(BagIcons.Bolt, 22.dp, BagColors.brand)
            showLast && lastCountry.isNotEmpty() -> FlagBadge(lastCountry, 26.dp)
            s == null -> BagIcon(BagIcons.Bolt, 22.dp, BagColors.brand)
            s.countryCode.isNotEmpty() -> FlagBadge(s.countryCode, 26.dp)
            else -> BagIcon(BagIcons.Server, 22.dp, BagColors.hint)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = when {
                    auto -> tr("Автоматически")
                    // In auto mode the title stays the auto label even when connected; the actual
                    // server appears in the hint line below.
                    s != null -> shownName(s, ui) ?: if (showLast) lastLabel else tr("Автоматически")
                    else -> if (showLast) lastLabel else tr("Автоматически")
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // The small flag in the hint line is used only in auto mode: the current server's
            // country, else the remembered one.
            val hintFlag = when {
                auto -> s?.countryCode ?: if (showLast) lastCountry else null
                else -> null
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!hintFlag.isNullOrEmpty() && !ui.disconnecting) {
                    FlagBadge(hintFlag, 13.dp)
                    Spacer(Modifier.width(5.dp))
                }
                // First match wins. Example: auto, connecting and no server yet gives "searching
                // for the fastest". Auto, connected and autoCountry "Germany" gives "now:
                // Germany". Disconnecting overrides everything.
                val hint = when {
                    ui.disconnecting -> tr("Отключаюсь…")
                    auto && connecting -> if (s == null) tr("Ищу самый быстрый…") else trf("Подключаюсь: {server}", "server" to shownName(s, ui))
                    auto && status.connected && autoCountry != null -> trf("Сейчас: {server}", "server" to autoCountry)
                    auto && autoCountry != null -> trf("В прошлый раз: {server}", "server" to autoCountry)
                    auto -> tr("Самый быстрый · нажмите, чтобы выбрать")
                    connecting -> if (s == null) tr("Ищу самый быстрый…") else tr("Подключаюсь…")
                    status.connected -> tr("Сменить страну")
                    showLast -> tr("Выбирается автоматически")
                    s == null -> tr("Самый быстрый · нажмите, чтобы выбрать")
                    else -> tr("Выбрать страну")
                }
                Text(
                    text = hint,
                    style = BagTypography.hint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Ping shows only when connected with a positive value and no attempt in progress.
        // Example: 45 ms is brand, 90 ms amber, 150 ms red.
        if (status.connected && status.pingMs > 0 && !connecting) {
            val ms = status.pingMs
            Text(
                text = "$ms " + tr("мс"),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                style = TextStyle(fontFeatureSettings = "tnum"),
                color = when {
                    ms < 60 -> BagColors.brand
                    ms < 120 -> BagColors.warn
                    else -> BagColors.danger
                },
            )
            Spacer(Modifier.width(8.dp))
        }
        BagIcon(BagIcons.ChevronRight, 20.dp, BagColors.hint)
    }
}

// Crash notice: "send report" marks the notice busy and reports the crash in the background.
private fun crashNoticeOnSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    uiCrash: String?,
    device: DevicePermissions,
    done: MutableState<Boolean>,
) {
    // Busy is set first, so the notice switches to the sending text and drops its buttons before
    // the network call starts.
    crashNoticeSetBusy(busy, true)
    // The report runs in the notice's scope, and the result is written back through the done and
    // busy states.
    scope.launch { crashNoticeReport(tunnel, uiCrash, device, done, busy) }
}

// Crash notice: "dismiss" clears the local crash marker at once and tells the server in the background.
private fun crashNoticeOnDismiss(
    device: DevicePermissions,
    scope: CoroutineScope,
    done: MutableState<Boolean>,
    tunnel: ApiTunnelController,
) {
    // The local marker is cleared and the notice hidden at once. The server is told in the
    // background, and failures there are ignored.
    device.clearUiCrash()
    crashNoticeSetDone(done, true)
    scope.launch { crashNoticeDismiss(tunnel) }
}

// Free-plan nudge: the primary action starts a trial, or records the response for a non-trial stage.
private fun freeNudgeOnAccept(
    trial: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    tunnel: ApiTunnelController,
    stage: String,
) {
    // While a trial request runs, further taps are ignored.
    if (freeNudgeIsBusy(busy)) return
    if (trial) {
        freeNudgeSetBusy(busy, true)
        freeNudgeSetError(error, null)
        // Only the trial path marks busy. The other path just reports "declined" in the
        // background.
        scope.launch { freeNudgeTrial(tunnel, stage, error, busy) }
    } else {
        scope.launch { freeNudgeOther(tunnel, stage) }
    }
}

// Free-plan nudge: "later" records the snooze and hides the stage locally for one day (when out) or one week.
private fun freeNudgeOnLater(
    scope: CoroutineScope,
    prefs: UiPrefs,
    stage: String,
    out: Boolean,
    tunnel: ApiTunnelController,
) {
    scope.launch { freeNudgeSnooze(tunnel, stage) }
    // 86 400 000 ms is 24 hours and 604 800 000 ms is 7 days, both added to the current time.
    prefs.snoozeNudge(stage, nowEpochMillis() + if (out) 86_400_000L else 604_800_000L)
}

// Free-plan card: activation marks the card busy, clears the last error and activates in the background.
private fun freePlanCardOnActivate(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    tunnel: ApiTunnelController,
    plan: MutableState<FreePlan?>,
) {
    // Busy is set and the error cleared before launching, so the card updates at once.
    freePlanCardSetBusy(busy, true)
    freePlanCardSetError(error, null)
    scope.launch { freePlanActivate(tunnel, plan, error, busy) }
}

private suspend fun crashNoticeReport(
    tunnel: ApiTunnelController,
    uiCrash: String?,
    device: DevicePermissions,
    done: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // An exception counts as false. A null UI crash is sent as an empty string, which is the case
    // when only the core crashed.
    val ok = runCatching { tunnel.reportUiCrash(uiCrash.orEmpty()) }.getOrDefault(false)
    // The stored crash is cleared only after a successful report.
    if (ok) device.clearUiCrash()
    // On failure done stays false and busy is cleared, so the notice returns with its send button
    // for a retry.
    crashNoticeSetDone(done, ok)
    crashNoticeSetBusy(busy, false)
}

private suspend fun crashNoticeDismiss(tunnel: ApiTunnelController) {
    // The result and any failure are ignored.
    runCatching { tunnel.dismissUiCrash() }
}

private suspend fun freeNudgeOther(
    tunnel: ApiTunnelController,
    stage: String,
) {
    // Fire-and-forget. A failed report is ignored.
    runCatching { tunnel.api.freeNudge(stage, "declined") }
}

private suspend fun freeNudgeSnooze(
    tunnel: ApiTunnelController,
    stage: String,
) {
    // The server is told about the snooze; the local snooze is stored by the caller.
    runCatching { tunnel.api.freeNudge(stage, "snoozed") }
}

private suspend fun freePlanActivate(
    tunnel: ApiTunnelController,
    plan: MutableState<FreePlan?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Any failure yields null, which leads to the fixed error text below.
    val info = runCatching { tunnel.api.activateFree() }.getOrNull()
    if (info != null) {
        plan.value = info
    } else {
        freePlanCardSetError(error, "Couldn't activate the free plan. Try again.")
    }
    // Busy is cleared on both paths.
    freePlanCardSetBusy(busy, false)
}

@Composable
private fun RowScope.SpeedCardCell(icon: BagIcons, color: Color, label: String, bps: Double) {
    // Each cell takes an equal share of the row, capped at 118 dp, which leaves the rest for the
    // timer or the shield.
    Column(
        modifier = Modifier.weight(1f).widthIn(max = 118.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BagIcon(icon, 15.dp, color)
            Spacer(Modifier.width(5.dp))
            Text(
                label,
                color = color,
                fontWeight = FontWeight.Medium,
                fontSize = 13.5.sp,
            )
        }
        Spacer(Modifier.height(2.dp))
        Text(
            formatSpeed(bps),
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
    }
}

// x of the i-th of n points, right-aligned to w and shifted by off
private fun graphX(w: Float, n: Int, step: Float, off: Float, i: Int): Float =
    (w - (n - 1 - i) * step) + off

// y of a value scaled against top, with a 2dp bottom inset and 5dp headroom
private fun DrawScope.graphY(h: Float, top: State<Float>, v: Float): Float {
    // Example at density 1 with h = 30: v = 0 gives 28 and v = top gives 28 − 25 = 3.
    val ins = 2.dp.toPx()
    val topPad = 5.dp.toPx()
    val frac = (v / top.value).coerceIn(0f, 1f)
    return (h - ins) - frac * (h - topPad)
}

// Notices card and own-server block, shown only when their sources exist, followed by the
// server picker with the last remembered server.
@Composable
private fun SideCards(
    notices: NoticesStore?,
    tunnel: ApiTunnelController?,
    status: Status,
    busy: Boolean,
    onChooseServer: () -> Unit,
    prefs: UiPrefs?,
    onNotices: () -> Unit,
    vm: HomeViewModel,
    onOwn: (Int) -> Unit,
    uiState: State<HomeUi>,
) {
    // Each card appears only when its source exists. The busy flag passed to the own-servers block
    // also locks the picker below.
    notices?.let { NoticesCard(it, onNotices) }
    tunnel?.let { OwnServersBlock(it, vm, busy, onOwn) }
    // Remembered label and country come from prefs; without prefs or a saved server they are empty
    // strings, which turns off the "last server" display.
    ServerPicker(
        uiState.value,
        status,
        busy,
        onChooseServer,
        prefs?.lastServerLabel ?: "",
        prefs?.lastServerCountry ?: "",
    )
}

// Status line box; on roomy layouts it keeps a minimum height.
@Composable
private fun StatusBox(
    roomy: Boolean,
    cardFits: Boolean,
    status: Status,
    vm: HomeViewModel,
    shaky: Boolean,
    part: Int,
    uiState: State<HomeUi>,
) {
    // The minimum height is applied only in the inlined layout: 40 dp when the speed card fits and
    // 64 dp when the status line must also hold the traffic row.
    Box(
        if (roomy) Modifier.heightIn(min = if (cardFits) 40.dp else 64.dp) else Modifier,
        contentAlignment = Alignment.TopCenter,
    ) {
        // Traffic details are requested only in mode 0 when the speed card does not fit, so the
        // pill and TrafficRow stand in for the card.
        StatusLine(uiState.value, status, vm, shaky, part == 0 && !cardFits)
    }
}

// Flips the pending game mode (or the current one if nothing is pending) and applies it
// in the home scope.
private fun toggleGame(
    gameOn: Boolean,
    homeScope: CoroutineScope,
    gamePending: MutableState<Boolean?>,
    tunnel: ApiTunnelController,
) {
    // Example: gameOn false and nothing pending gives next = true. A second tap before the status
    // catches up sees pending true and gives false.
    val next = !(gamePending.value ?: gameOn)
    // The chip shows the new value at once, before the status confirms it.
    gamePending.value = next
    // A failed update drops the pending value; a successful one refreshes the status.
    homeScope.launch { updateGamesAndRefresh(tunnel, next, gamePending) }
}


@Composable
private fun BoxWithConstraintsScope.homeScreenContent(
    inlinedSplit: Boolean,
    screenHeight: Dp,
    scrollMode: Int,
    tunnel: ApiTunnelController?,
    device: DevicePermissions,
    status: Status,
    st: TunnelState,
    busy: Boolean,
    onToggle: () -> Unit,
    connecting: Boolean,
    scrollContent: @Composable () -> Unit,
    uiState: State<HomeUi>,
    vm: HomeViewModel,
    prefs: UiPrefs?,
    onDevices: () -> Unit,
) {
    // Inline layouts size against the screen height passed in, not the box constraints.
    val h = if (inlinedSplit) screenHeight else maxHeight
    // Inlined means mode 0, not inside an outer scroll, and at least 540 dp tall.
    val inlined = scrollMode == 0 && !inlinedSplit && h >= 540.dp
    val tall = h >= 600.dp
    // Power button size follows the available height.
    val discSize = when {
        // Example: h = 500 gives 116 dp, and h = 700 gives 180 dp.
        h < 430.dp -> 118.dp
        h < 560.dp -> 116.dp
        h < 620.dp -> 150.dp
        else -> 180.dp
    }
    // Only mode 2 uses this, to decide whether its speed card draws the graph.
    val sideGraph = h >= 420.dp
    // The speed card and its graph are shown only where the height allows them.
    val cardFits = h >= 470.dp
    // Mode 0 draws the graph inside the speed card only from 500 dp.
    val graphFits = h >= 500.dp
    // The column adds its own scroll only when it is not inlined, not mode 1, and not inside an
    // outer scroll.
    Column(
        modifier = Modifier.fillMaxSize()
            .then(if (inlined || scrollMode == 1 || inlinedSplit) Modifier else Modifier.verticalScroll(rememberScrollState())),
        verticalArrangement = if (scrollMode == 1) Arrangement.Center else Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Drives the amber styling of the power button and the error text.
        val shaky = status.state == "recovering" || st is TunnelState.Waiting
        // The right pane of the wide layout (mode 1) never shows the crash notice.
        val crashNotice = tunnel?.takeIf { scrollMode != 1 }
        if (crashNotice != null) {
            CrashNotice(
                tunnel = crashNotice,
                device = device,
                coreCrashed = status.crashed)
        }
        // Power button, state caption and status card.
        if (scrollMode != 2) {
            // In the inlined layout this weight of 4 pairs with the weight of 5 on the notices
            // column below, splitting the spare height 4:5.
            if (inlined) Spacer(Modifier.weight(4f))
            else if (scrollMode == 0) Spacer(Modifier.height(if (h < 620.dp) 8.dp else 28.dp))
            // A tunnel that is up but being torn down already draws as off.
            PowerButton(
                on = st.isUp && !uiState.value.disconnecting,
                busy = busy,
                waiting = st is TunnelState.Waiting,
                shaky = shaky,
                onClick = onToggle,
                size = discSize,
                disconnecting = uiState.value.disconnecting,
            )
            Spacer(Modifier.height(8.dp))
            // Seconds spent in the current attempt; drives the "Ещё немного…" captions.
            val elapsed = if (connecting || (st.isUp && uiState.value.busy)) connectingSeconds() else 0
            // Null outside Connecting, so the stage checks below fail there.
            val stage = (st as? TunnelState.Connecting)?.stage
            // First match wins: disconnecting, switching while up, up, reconnecting, busy by
            // stage, waiting, off.
            val stateWord = when {
                uiState.value.disconnecting -> tr("Отключаюсь…")
                // Switching server while the tunnel is up.
                st.isUp && uiState.value.busy ->
                    if (elapsed >= 8) tr("Ещё немного…") else tr("Меняю сервер…")
                st.isUp -> tr("Защищено")
                st is TunnelState.Reconnecting && !uiState.value.busy ->
                    tr("Восстанавливаю связь")
                // Example: racing for 20 s shows the detour text (the counter holds at 18).
                // Preparing for 10 s shows "a bit longer". Verifying shows "checking" at any time.
                busy -> when {
                    stage == "racing" && elapsed >= 18 -> tr("Ищу обходной путь…")
                    (stage == "racing" || stage == "preparing") && elapsed >= 8 -> tr("Ещё немного…")
                    stage == "racing" -> tr("Ищу сервер…")
                    stage == "verifying" -> tr("Проверяю связь…")
                    else -> tr("Подключаюсь…")
                }
                st is TunnelState.Waiting -> tr("Жду сеть")
                else -> tr("Отключено")
            }
            // BagSwap animates between successive words.
            BagSwap(stateWord) { Text(it, style = BagTypography.stateWord) }
            Spacer(Modifier.height(10.dp))
            // The card crossfades when the state class, the degraded flag or disconnecting changes.
            Crossfade(targetState = Triple(
                st::class,
                (st as? TunnelState.Connected)?.degraded,
                uiState.value.disconnecting,
            ),
                animationSpec = tween(250)) { key ->
                StatusBox(inlined, cardFits, status, vm, shaky, scrollMode, uiState)
            }
        }
        // Mode 2 shows the card without the timer, and with the graph only when sideGraph allows.
        if (scrollMode == 2) {
            val connected = st as? TunnelState.Connected
            // Speed card only in a stable connection (not degraded, not disconnecting).
            val live = connected?.takeIf { !it.degraded && !uiState.value.disconnecting }
            if (live != null)
                SpeedCard(uiState.value.upRate, uiState.value.downRate, sideGraph)
        }
        // Mode chips and notices.
        if (scrollMode != 1) {
            // Chips fade out while a connection attempt is in progress.
            val dim = busy && st !is TunnelState.Connected
            // Fading out takes 150 ms and fading back in 250 ms.
            val chipsAlpha by animateFloatAsState(
                if (dim) 0f else 1f,
                tween(if (dim) 150 else 250, easing = BagMotion.enter))
            // Alpha is read in the layer block so the fade does not recompose the chips. A 56 dp
            // minimum height on tall screens with game mode keeps the layout from jumping when the
            // game line appears.
            Column(modifier = Modifier
                .graphicsLayer { alpha = chipsAlpha }
                .then(if (tall && gameModeSupported) Modifier.heightIn(min = 56.dp) else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Game mode counts as on whenever the status carries a game record.
                val gameOn = status.game != null
                // Optimistic game-mode value shown until the status reports the change.
                val gamePending = remember { mutableStateOf<Boolean?>(null) }
                // Any change reported by the status drops the optimistic value.
                LaunchedEffect(gameOn) { gamePending.value = null }
                val sScope = rememberCoroutineScope()
                // Null when there is no tunnel or the platform does not support game mode, which
                // hides the chip.
                val toggleGame: (() -> Unit)? = if (tunnel != null && gameModeSupported)
                    remember(gameOn, sScope, tunnel) { { toggleGame(gameOn, sScope, gamePending, tunnel) } } else null
                // In mode 0 the card with the session timer needs a stable connection and enough
                // height.
                val live = (st as? TunnelState.Connected)?.takeIf {
                    !it.degraded && !uiState.value.disconnecting && scrollMode == 0 && cardFits
                }
                if (live != null) {
                    Spacer(Modifier.height(6.dp))
                    SpeedCard(uiState.value.upRate, uiState.value.downRate, graphFits, live.sinceIso)
                }
                if (toggleGame != null) {
                    Spacer(Modifier.height(12.dp))
                    // The pending value, if any, decides the chip's rim colour.
                    val effOn = gamePending.value ?: gameOn
                    BagChip(
                        icon = BagIcons.Gamepad,
                        label = tr("Игровой режим"),
                        rim = if (effOn) BagColors.purple else BagColors.hint.copy(alpha = 0.75f),
                        onClick = toggleGame,
                    )
                }
                // While a switch-on is pending and the status does not know the game yet, an empty GameStatus is shown.
                val activeGame = when (gamePending.value) {
                    // Example: pending true with no game in the status yet gives an empty
                    // GameStatus, so GameLine shows at once. Pending false hides it.
                    true -> status.game ?: GameStatus()
                    false -> null
                    null -> status.game
                }
                // Connection state decides between ping texts and plain game names inside
                // GameLine.
                if (activeGame != null) GameLine(activeGame, st is TunnelState.Connected)
            }
            // When inlined, the notices take the lower 5 parts of the height and scroll on their
            // own.
            val modifier = if (inlined)
                Modifier.weight(5f).fillMaxWidth().verticalScroll(rememberScrollState())
            else Modifier.fillMaxWidth()
            Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                // The special-mode card shows only while connected in whitelist mode.
                if (status.whitelist && status.connected) SpecialModeCard(status.special)
                val up = status.update
                // UpdateFlow.of gets the API or null when there is no tunnel.
                if (up != null) { Spacer(Modifier.height(12.dp)); UpdateBanner(up, UpdateFlow.of(tunnel?.api)) }
                // Shown only when lockdown is on, the tunnel is down and no attempt runs. The
                // settings button is offered only where the device can open them.
                if (status.lockdown && !st.isUp && !busy) {
                    Spacer(Modifier.height(16.dp))
                    BagNotice(tr("Подключитесь — или выключите «Блокировать соединения без VPN» в настройках Android."), BagColors.warn,
                        BagIcons.Warning,
                        action = if (device.canOpenVpnSettings) tr("Настройки") else null,
                        onAction = { device.openVpnSettings() },
                        title = tr("Без туннеля интернета нет"))
                }
                // Hint to enable always-on and the VPN lock, until the user hides it.
                if (st.isUp && !status.lockdown && device.canOpenVpnSettings && !device.isTv
                        && prefs?.lockdownHintHidden == false) {
                    // With prefs null the comparison to false fails, so the hint stays hidden.
                    Spacer(Modifier.height(16.dp))
                    BagNotice(tr("Сейчас при обрыве связи интернет пойдёт мимо туннеля. Нажмите «Включить», затем ⚙ рядом с Bag route и включите оба переключателя."), BagColors.blue,
                        BagIcons.Shield,
                        action = tr("Включить"), onAction = { device.openVpnSettings() },
                        title = tr("Включите защиту при обрыве"),
                        dismiss = tr("Больше не показывать"),
                        onDismiss = { prefs.hideLockdownHint() })
                }
                // Another VPN app is active.
                if (status.conflict.isNotEmpty() && !st.isUp) {
                    // Shown only while the tunnel is down; the status text names the other app.
                    Spacer(Modifier.height(16.dp))
                    BagNotice(trf("Включено другое приложение-туннель ({dev}). Выключите его: с двумя туннелями интернет не работает.", "dev" to status.conflict),
                        BagColors.warn, BagIcons.Warning)
                }
                val subscription = status.subscription
                // Null without a subscription. A negative value marks an expired one.
                val leftDays = subscription?.let { daysLeft(it.expire) }
                val cScope = rememberCoroutineScope()
                // Seeded from the cached plan, else from a text search of the stored JSON, then
                // kept in step through FreePlanCard's onActive.
                var freeOn by remember {
                    mutableStateOf(lastFreePlan?.active
                        ?: (prefs?.freePlanJson?.contains("\"active\":true") == true))
                }
                // FreePlanCard shows only when logged in with a tunnel. Its refresh key changes
                // with the expiry or the total, and a total of 0 or less counts as unlimited.
                if (tunnel != null && status.loggedIn)
                    FreePlanCard(tunnel, "${subscription?.expire}|${subscription?.total}", prefs,
                        subscription != null && subscription.total <= 0L) { freeOn = it }
                // The traffic bar needs the free plan off, a positive total, and a subscription
                // that has not expired (no date, or 0 or more days left).
                if (!freeOn && subscription != null && subscription.total > 0 && (leftDays == null || leftDays >= 0)) {
                    // Example: total 100 GB and used 95 GB gives 5 GB left, under a tenth, so it
                    // shows in amber.
                    val left = (subscription.total - subscription.used).coerceAtLeast(0)
                    Spacer(Modifier.height(12.dp))
                    val trafficText = trf("Трафик: осталось {left} из {total}",
                        "left" to formatBytesLeft(left), "total" to formatBytes(subscription.total))
                    Text(trafficText,
                        style = BagTypography.hint, color = if (left < subscription.total / 10) BagColors.warn else BagColors.hint)
                    Spacer(Modifier.height(8.dp))
                    // Less than a tenth of the traffic left is highlighted.
                    val usedFraction = subscription.used.toFloat() / subscription.total.toFloat()
                    // The bar uses the same under-a-tenth rule as the text above it.
                    BagProgressBar(
                        fraction = usedFraction,
                        fill = if (left < subscription.total / 10) BagColors.warn else BagColors.brand,
                        modifier = Modifier.widthIn(max = 260.dp))
                }
                // Expired: the notice asks to renew, and the renew button appears only where pay
                // links are allowed.
                if (subscription != null && leftDays != null && leftDays < 0) {
                    Spacer(Modifier.height(16.dp))
                    BagNotice(
                        trf("Подписка {until}. Продлите её, чтобы подключаться.",
                            "until" to (tr("закончилась") + " " + untilText(subscription.expire))),
                        BagColors.warn, BagIcons.Warning,
                        action = if (payLinksAllowed) tr("Продлить на сайте") else null,
                        onAction = {
                            if (tunnel != null) cScope.launch { openCabinetWithTunnel(tunnel) }
                            else openUrl("https://vpn-provider.example/pricing")
                        })
                } else if (subscription != null && leftDays != null && leftDays <= 7) {
                    // Between 0 and 7 days left, a small amber line shows the expiry.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        trf("Подписка {until}", "until" to untilText(subscription.expire)),
                        fontSize = 12.5.sp, color = BagColors.warn
                    )
                }
                // Error text of the tunnel state, or empty.
                val messageText = (st as? TunnelState.Error)?.let { vm.errorText(it.error) } ?: ""
                // Both the state's text and the VM's separate error are checked for the
                // device-limit message.
                val deviceLimitShown = isDeviceLimit(messageText) || isDeviceLimit(uiState.value.error)
                // First match wins: the PQ failure while down, the device limit, the revoked
                // device, then the generic error.
                if (uiState.value.pqFailed && !st.isUp) {
                    Spacer(Modifier.height(16.dp))
                    // While retries remain, show the attempt counter; otherwise offer to connect without PQ.
                    if (status.pqTries > 0 && status.pqFails in 1..<status.pqTries) {
                        // Example: pqTries 3 with pqFails 1 or 2 shows the attempt counter.
                        // pqFails 0 or 3 offers to connect without PQ.
                        BagNotice(
                            trf("Квантовая защита не включилась. Пробую ещё раз ({n} из {max})",
                                "n" to status.pqFails.toString(), "max" to status.pqTries.toString()),
                            BagColors.warn, BagIcons.Lock,
                        )
                    } else {
                        BagNotice(
                            tr("Квантовая защита сейчас недоступна. Подключиться без неё?"),
                            BagColors.warn, BagIcons.Lock,
                            action = tr("Подключиться без неё"), onAction = remember(vm) { { vm.connectWithoutPQ() } },
                        )
                    }
                } else if (deviceLimitShown) {
                    Spacer(Modifier.height(16.dp))
                    BagNotice(deviceLimitText(), BagColors.warn, BagIcons.Warning,
                        action = tr("Устройства"), onAction = onDevices)
                } else if (isDeviceRevoked(messageText) || isDeviceRevoked(uiState.value.error)) {
                    Spacer(Modifier.height(16.dp))
                    // Logs out and refreshes in the screen's scope. With no tunnel the button does
                    // nothing.
                    BagNotice(deviceRevokedText(), BagColors.warn, BagIcons.Warning,
                        action = tr("Войти заново"), onAction = remember(tunnel, cScope, prefs) { { if (tunnel != null) cScope.launch { logoutAndRefresh(prefs, tunnel) } } })
                } else {
                    // The generic error shows only when idle and down.
                    val errorState = uiState.value.error?.takeIf { !busy && !st.isUp }
                    // Skip the error when the state's own error text already contains it.
                    if (errorState != null && errorState != messageText && !messageText.endsWith(errorState)) {
                        // Example: a state text ending in "timeout" with the VM error "timeout" is
                        // skipped, so the message is not shown twice.
                        Spacer(Modifier.height(16.dp))
                        BagNotice(errorState, BagColors.danger, BagIcons.XCircle)
                    }
                }
                // The inlined layout uses a smaller bottom gap.
                if (inlined) Spacer(Modifier.height(8.dp))
                else Spacer(Modifier.height(20.dp))
            }
        }
        // Mode 2 ends with the side cards, inside this pane.
        if (scrollMode == 2) scrollContent()
    }
}

// Content column of the speed card: up/down cells, session timer and the graph.
@Composable
private fun SpeedCardContent(graph: Boolean, down0: Double, down: Double, up: Double, sinceIso: String?) {
    // The speed row comes first, with an optional graph under it.
    Column(
        Modifier.padding(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Speed row: download, upload and session state.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Download comes first in the brand colour, upload after it in teal.
            SpeedCardCell(
                icon = BagIcons.ArrowDown, color = BagColors.brand,
                label = tr("Загрузка"), bps = down,
            )
            SpeedCardCell(
                icon = BagIcons.ArrowUp, color = BagColors.teal,
                label = tr("Отдача"), bps = up,
            )
            Spacer(Modifier.width(8.dp))
            // Session timer with a brand dot.
            if (sinceIso != null) {
                // The dot and the timer stay on one line (oneLine = true) so the row height does
                // not change.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(BagColors.brand))
                    Spacer(Modifier.width(6.dp))
                    SessionTimer(
                        sinceIso, style = TextStyle(
                            color = BagColors.text, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        bare = true, oneLine = true,
                    )
                }
            } else {
                // Shown instead of the timer while idle.
                BagIcon(BagIcons.Shield, 24.dp, BagColors.brand, true)
            }
        }
        // The graph gets the live down0 and is fixed at 30 dp.
        if (graph) {
            Spacer(Modifier.height(6.dp))
            SpeedGraph(down0 = down0, modifier = Modifier.fillMaxWidth().height(30.dp))
        }
    }
}
