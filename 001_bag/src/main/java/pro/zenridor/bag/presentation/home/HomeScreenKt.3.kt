package pro.zenridor.bag.presentation.home

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.data.api.GameStatus
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagChip
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagProgressBar
import pro.zenridor.bag.design.components.BagSwap
import pro.zenridor.bag.design.components.PowerButton
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.domain.daysLeft
import pro.zenridor.bag.domain.deviceLimitText
import pro.zenridor.bag.domain.deviceRevokedText
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatBytesLeft
import pro.zenridor.bag.domain.isDeviceLimit
import pro.zenridor.bag.domain.isDeviceRevoked
import pro.zenridor.bag.domain.untilText
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.gameModeSupported
import pro.zenridor.bag.platform.payLinksAllowed
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.update.UpdateBanner
import pro.zenridor.bag.presentation.update.UpdateFlow
import pro.zenridor.bag.tunnel.ApiTunnelController

// Last known free plan; seeds the free-plan flag before the card has loaded.
private var lastFreePlan: FreePlan? = null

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
    // Inline layout needs scrollMode 0, no split and at least 540dp. It drops the outer scroll and
    // splits the height by weights: a 4f spacer above the power button and a 5f lower column that
    // scrolls by itself.
    val inlined = scrollMode == 0 && !inlinedSplit && h >= 540.dp
    val tall = h >= 600.dp
    // Power button size follows the available height.
    val discSize = when {
        // Three height bands below 620dp; at 620dp and above the disc is 180dp.
        h < 430.dp -> 118.dp
        h < 560.dp -> 116.dp
        h < 620.dp -> 150.dp
        else -> 180.dp
    }
    val sideGraph = h >= 420.dp
    // The speed card and its graph are shown only where the height allows them.
    val cardFits = h >= 470.dp
    val graphFits = h >= 500.dp
    // Weighted children need a bounded height, so the outer verticalScroll is added only when no
    // weights are used (not inlined, not split, not mode 1).
    Column(
        modifier = Modifier.fillMaxSize()
            .then(if (inlined || scrollMode == 1 || inlinedSplit) Modifier else Modifier.verticalScroll(rememberScrollState())),
        verticalArrangement = if (scrollMode == 1) Arrangement.Center else Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shaky covers both a backend "recovering" state and a tunnel that is waiting for the
        // network.
        val shaky = status.state == "recovering" || st is TunnelState.Waiting
        // The crash notice is never shown in scrollMode 1 or when there is no tunnel controller.
        val crashNotice = tunnel?.takeIf { scrollMode != 1 }
        if (crashNotice != null) {
            CrashNotice(
                tunnel = crashNotice,
                device = device,
                coreCrashed = status.crashed)
        }
        // Power button, state caption and status card.
        if (scrollMode != 2) {
            if (inlined) Spacer(Modifier.weight(4f))
            else if (scrollMode == 0) Spacer(Modifier.height(if (h < 620.dp) 8.dp else 28.dp))
            PowerButton(
                on = st.isUp() && !uiState.value.disconnecting,
                busy = busy,
                waiting = st is TunnelState.Waiting,
                shaky = shaky,
                onClick = onToggle,
                size = discSize,
                disconnecting = uiState.value.disconnecting,
            )
            Spacer(Modifier.height(8.dp))
            // Seconds spent in the current attempt; drives the "Ещё немного…" captions.
            val elapsed = if (connecting || (st.isUp() && uiState.value.busy)) connectingSeconds() else 0
            val stage = (st as? TunnelState.Connecting)?.stage
            // Branch order matters. Disconnecting wins over the up state, and the server switch
            // (up and busy) must be tested before the plain up case.
            val stateWord = when {
                uiState.value.disconnecting -> tr("Отключаюсь…")
                // Switching server while the tunnel is up.
                st.isUp() && uiState.value.busy ->
                    if (elapsed >= 8) tr("Ещё немного…") else tr("Меняю сервер…")
                st.isUp() -> tr("Защищено")
                st is TunnelState.Reconnecting && !uiState.value.busy ->
                    tr("Восстанавливаю связь")
                // The 18s check must come before the 8s one. A racing stage at 20s shows "Ищу
                // обходной путь…", at 10s "Ещё немного…", and at 3s "Ищу сервер…".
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
            BagSwap(stateWord) { Text(it, style = BagTypography.stateWord) }
            Spacer(Modifier.height(10.dp))
            // The card crossfades when the state class, the degraded flag or disconnecting changes.
            Crossfade(targetState = Triple(
                st::class,
                (st as? TunnelState.Connected)?.degraded,
                uiState.value.disconnecting,
            ),
                animationSpec = tween(250)) { key ->
                homeScreenScope(inlined, cardFits, status, vm, shaky, scrollMode, uiState, key)
            }
        }
        // Mode 2 has no power button. It shows only the speed card, using the side-graph rule, and
        // then the caller's scrollContent.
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
            // Fades out in 150ms when an attempt starts and back in over 250ms.
            val chipsAlpha by animateFloatAsState(
                if (dim) 0f else 1f,
                tween(if (dim) 150 else 250, easing = BagMotion.enter))
            Column(modifier = Modifier
                .graphicsLayer { alpha = chipsAlpha }
                .then(if (tall && gameModeSupported) Modifier.heightIn(min = 56.dp) else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally) {
                val gameOn = status.game != null
                // Optimistic game-mode value shown until the status reports the change.
                val gamePending = remember { mutableStateOf<Boolean?>(null) }
                // The optimistic value is dropped as soon as the reported game state changes, so
                // it lives only until the status confirms.
                LaunchedEffect(gameOn) { gamePending.value = null }
                val sScope = rememberCoroutineScope()
                val toggleGame: (() -> Unit)? = if (tunnel != null && gameModeSupported)
                    // Keyed on gameOn so the lambda always toggles from the currently reported
                    // state.
                    remember(gameOn, sScope, tunnel) { { startGame(gameOn, sScope, gamePending, tunnel) } } else null
                // The lower speed card needs mode 0 and enough height for the card; the graph
                // inside it also needs 500dp.
                val live = (st as? TunnelState.Connected)?.takeIf {
                    !it.degraded && !uiState.value.disconnecting && scrollMode == 0 && cardFits
                }
                if (live != null) {
                    Spacer(Modifier.height(6.dp))
                    SpeedCard(uiState.value.upRate, uiState.value.downRate, graphFits, live.sinceIso)
                }
                if (toggleGame != null) {
                    Spacer(Modifier.height(12.dp))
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
                    true -> status.game ?: GameStatus()
                    false -> null
                    null -> status.game
                }
                if (activeGame != null) GameLine(activeGame, st is TunnelState.Connected)
            }
            // In inline layout this column takes the 5f share of the height and scrolls within it.
            val modifier = if (inlined)
                Modifier.weight(5f).fillMaxWidth().verticalScroll(rememberScrollState())
            else Modifier.fillMaxWidth()
            Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                if (status.whitelist && status.connected) SpecialModeCard(status.special)
                val up = status.update
                if (up != null) { Spacer(Modifier.height(12.dp)); UpdateBanner(up, UpdateFlow.of(tunnel?.api)) }
                if (status.lockdown && !st.isUp() && !busy) {
                    Spacer(Modifier.height(16.dp))
                    BagNotice(tr("Подключитесь — или выключите «Блокировать соединения без VPN» в настройках Android."), BagColors.warn,
                        BagIcons.Warning,
                        action = if (device.canOpenVpnSettings) tr("Настройки") else null,
                        onAction = { device.openVpnSettings() },
                        title = tr("Без туннеля интернета нет"))
                }
                // Hint to enable always-on and the VPN lock, until the user hides it.
                if (st.isUp() && !status.lockdown && device.canOpenVpnSettings && !device.isTv
                        && prefs?.lockdownHintHidden == false) {
                    Spacer(Modifier.height(16.dp))
                    BagNotice(tr("Сейчас при обрыве связи интернет пойдёт мимо туннеля. Нажмите «Включить», затем ⚙ рядом с Bag route и включите оба переключателя."), BagColors.blue,
                        BagIcons.Shield,
                        action = tr("Включить"), onAction = { device.openVpnSettings() },
                        title = tr("Включите защиту при обрыве"),
                        dismiss = tr("Больше не показывать"),
                        onDismiss = { prefs.hideLockdownHint() })
                }
                // Another VPN app is active.
                if (status.conflict.isNotEmpty() && !st.isUp()) {
                    Spacer(Modifier.height(16.dp))
                    BagNotice(trf("Включено другое приложение-туннель ({dev}). Выключите его: с двумя туннелями интернет не работает.", "dev" to status.conflict),
                        BagColors.warn, BagIcons.Warning)
                }
                val subscription = status.subscription
                val leftDays = subscription?.let { daysLeft(it.expire) }
                val cScope = rememberCoroutineScope()
                // Seeded once: the last loaded free plan wins, else a raw text check on the stored
                // JSON. Later changes arrive only through the FreePlanCard callback.
                var freeOn by remember {
                    mutableStateOf(lastFreePlan?.active
                        ?: (prefs?.freePlanJson?.contains("\"active\":true") == true))
                }
                if (tunnel != null && status.loggedIn)
                    // The key joins expire and total, e.g. "null|null" with no subscription. The
                    // flag marks a subscription whose total is 0 or less.
                    FreePlanCard(tunnel, "${subscription?.expire}|${subscription?.total}", prefs,
                        subscription != null && subscription.total <= 0L) { freeOn = it }
                // The traffic block needs total > 0, which also keeps the division below away from
                // zero. It is also hidden on the free plan and after expiry (negative days left).
                if (!freeOn && subscription != null && subscription.total > 0 && (leftDays == null || leftDays >= 0)) {
                    // Clamped so overuse reads as nothing left: used 12 GB of 10 GB gives 0.
                    val left = (subscription.total - subscription.used).coerceAtLeast(0)
                    Spacer(Modifier.height(12.dp))
                    val trafficText = trf("Трафик: осталось {left} из {total}",
                        "left" to formatBytesLeft(left), "total" to formatBytes(subscription.total))
                    Text(trafficText,
                        style = BagTypography.hint, color = if (left < subscription.total / 10) BagColors.warn else BagColors.hint)
                    Spacer(Modifier.height(8.dp))
                    // Less than a tenth of the traffic left is highlighted.
                    val usedFraction = subscription.used.toFloat() / subscription.total.toFloat()
                    BagProgressBar(
                        fraction = usedFraction,
                        fill = if (left < subscription.total / 10) BagColors.warn else BagColors.brand,
                        modifier = Modifier.widthIn(max = 260.dp))
                }
                // Expired (negative days) gets a blocking notice; 0 to 7 days left gets only a
                // small warning line.
                if (subscription != null && leftDays != null && leftDays < 0) {
                    Spacer(Modifier.height(16.dp))
                    BagNotice(
                        trf("Подписка {until}. Продлите её, чтобы подключаться.",
                            "until" to (tr("закончилась") + " " + untilText(subscription.expire))),
                        BagColors.warn, BagIcons.Warning,
                        action = if (payLinksAllowed) tr("Продлить на сайте") else null,
                        onAction = {
                            if (tunnel != null) cScope.launch { openRenewal(tunnel) }
                            else openUrl("https://vpn-provider.example/pricing")
                        })
                } else if (subscription != null && leftDays != null && leftDays <= 7) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        trf("Подписка {until}", "until" to untilText(subscription.expire)),
                        fontSize = 12.5.sp, color = BagColors.warn
                    )
                }
                // Empty unless the tunnel state is an Error, so the checks below see no text from
                // other states.
                val messageText = (st as? TunnelState.Error)?.let { vm.errorText(it.error) } ?: ""
                val deviceLimitShown = isDeviceLimit(messageText) || isDeviceLimit(uiState.value.error)
                // Only one notice is shown, in this priority: PQ failure, then device limit, then
                // revoked device, then a generic error.
                if (uiState.value.pqFailed && !st.isUp()) {
                    Spacer(Modifier.height(16.dp))
                    // While retries remain, show the attempt counter; otherwise offer to connect without PQ.
                    if (status.pqTries > 0 && status.pqFails in 1..<status.pqTries) {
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
                    BagNotice(deviceRevokedText(), BagColors.warn, BagIcons.Warning,
                        action = tr("Войти заново"), onAction = remember(tunnel, cScope, prefs) { { if (tunnel != null) cScope.launch { relogin(prefs, tunnel) } } })
                } else {
                    // A generic error is shown only when idle and not connected.
                    val errorState = uiState.value.error?.takeIf { !busy && !st.isUp() }
                    // Skip the error when the state's own error text already contains it.
                    if (errorState != null && errorState != messageText && !messageText.endsWith(errorState)) {
                        Spacer(Modifier.height(16.dp))
                        BagNotice(errorState, BagColors.danger, BagIcons.XCircle)
                    }
                }
                // Less bottom padding inline, where the column already scrolls within its weighted
                // share.
                if (inlined) Spacer(Modifier.height(8.dp))
                else Spacer(Modifier.height(20.dp))
            }
        }
        if (scrollMode == 2) scrollContent()
    }
}
