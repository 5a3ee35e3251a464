/*
 * Renders the VPN home screen from two sources: the view model's UI state and, when a tunnel
 * exists, a SessionController whose status and tunnel state take priority over the view model's. A
 * layout variant computed from screen height and tunnel state picks which blocks appear. These
 * blocks are a power switch with state text, feature chips with an optimistic game-mode toggle, a
 * traffic row, and a prioritized stack of notices for lockdown, conflicts, subscription, updates
 * and errors. Taps go back through the view model, the tunnel controller or suspend helpers
 * launched in remembered coroutine scopes.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.data.api.GameStatus
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagProgressBar
import pro.zenridor.bag.design.components.PowerSwitch
import pro.zenridor.bag.domain.daysLeft
import pro.zenridor.bag.domain.deviceLimitText
import pro.zenridor.bag.domain.deviceRevokedText
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatBytesLeft
import pro.zenridor.bag.domain.isDeviceLimit
import pro.zenridor.bag.domain.isDeviceRevoked
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.domain.untilText
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.payLinksAllowed
import pro.zenridor.bag.platform.gameModeSupported
import pro.zenridor.bag.platform.updateLink
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.prefs.UiPrefs

@Composable
fun HomeScreen(
    device: DevicePermissions,
    storage: Storage? = null,
    prefs: UiPrefs? = null,
    vm: HomeViewModel
) {
    // Recomposes on every view-model state change; busy covers both directions, so connect and
    // disconnect in progress are handled the same by the switch and chips.
    val ui by vm.state.collectAsState()
    val busy = ui.connecting || ui.disconnecting
    val base = vm.tunnel
    // When storage is given, the tunnel is wrapped in a StickyTunnelController, remembered per
    // base and storage pair so recompositions reuse one wrapper instead of building a new one each
    // frame.
    val tunnel = if (base != null && storage != null)
        remember(base, storage) { StickyTunnelController(base, storage) } else base
    // Remembered per tunnel: with no tunnel there is no session, so st falls back to ui.tunnel and
    // status to an empty Status().
    val session = remember(tunnel) { tunnel?.let { SessionController(it) } }
    val sessStatus = session?.status?.collectAsState()?.value
    val st = session?.state?.collectAsState()?.value ?: ui.tunnel
    val status = sessStatus ?: Status()

    val onDevices: () -> Unit = {
        val snapSecs = max((status.snapshotAgeMs / 1000L).toInt(), 0)
        Log.event(
            "home.devices.opened",
            "stateLabel" to st::class.simpleName,
            "connected" to st.isUp(),
            "degraded" to ((st as? TunnelState.Connected)?.degraded == true),
            "daemonUp" to status.up.toString(),
            "loggedIn" to status.loggedIn.toString(),
            "snapshotAge" to "${snapSecs}s"
        )
        tunnel?.loadDevices()
    }

    // Busy is checked before isUp, so a tap during connecting or disconnecting acts as cancel via
    // disconnect rather than a fresh toggle.
    val onToggle: () -> Unit = {
        when {
            busy -> { vm.disconnect(); Log.event("home.toggle.cancel", "stateLabel" to st::class.simpleName) }
            st.isUp() -> { vm.disconnect(); Log.event("home.toggle.off") }
            else -> {
                Log.event("home.toggle.on",
                    "stateLabel" to st::class.simpleName,
                    "connected" to st.isUp(), "busy" to busy,
                    "degraded" to ((st as? TunnelState.Connected)?.degraded == true),
                    "loading" to (device?.vpnPermissionLoading == true),
                    "needsPermission" to (device?.vpnPermissionNeeded() == true))
                // With device permissions present, connect runs only inside the requestVpn
                // callback and the post-install check runs right away; without them the view model
                // connects directly.
                device?.let { d -> d.requestVpn { vm.connect() }; vm.checkPostInstall(d) } ?: vm.connect()
            }
        }
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(horizontal = 24.dp)
    ) {
        // Footer hint chosen by the bypass mode string: "rf" and "ru" have their own texts, and
        // any other value gets the default text.
        val bottom: @Composable () -> Unit = {
            val hint = when (status.bypass) {
                "rf" -> tr("РФ-сервисы — напрямую; для остального IP Exit-ноды.")
                "ru" -> tr("Весь трафик — через tunnel.")
                else -> tr("РФ — напрямую; для остального IP Exit-ноды. У клиента-оператора правила не действуют, трафик уже идёт через tunnel.")
            }
            Text(
                hint,
                fontSize = 12.5.sp, color = BagColors.dim.copy(alpha = 0.55f),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
        // Вариант раскладки выбирается по высоте экрана и состоянию туннеля.
        val stSessMode = st is TunnelState.Labelled && st.mode == "session"
        // The returned variant drives the whole layout: 1 gives a centered column with no
        // scrolling, notices or chips; 2 drops the switch block and adds the traffic row and
        // footer hint; 0 shows the full screen.
        val part = homeLayoutPart(
            Dp(maxHeight.value), !status.loggedIn, st.isUp(), busy, stSessMode
        )
        // Waiting for network counts as connecting here, so the cancel hint below also shows while
        // waiting.
        val connecting = busy || st is TunnelState.Waiting
        WideCenter(BoxWithConstraintsScope@{
            // Просторная раскладка — только в основном варианте и при достаточной высоте.
            val roomy = part == 0 && maxHeight >= 470.dp

            // Основная колонка: предупреждения, тумблер, чипы и карточки.
            Column(
                modifier = Modifier.fillMaxSize().then(
                    if (!roomy && part != 1) Modifier.verticalScroll(rememberScrollState()) else Modifier
                ),
                verticalArrangement = if (part == 1) Arrangement.Center else Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // CrashNotice and the whitelist notice are skipped in variant 1.
                if (part != 1 && tunnel != null) CrashNotice(tunnel, device, status.crashed)
                if (part != 1 && status.whitelist) {
                    BagNotice(
                        tr("Особый режим: у оператора ограничения. Всё заработает само."),
                        color = BagColors.warn, icon = BagIcons.Warning
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // Shaky combines daemon status strings with the Waiting state; it feeds the switch
                // animation and the fallback status line.
                val shaky = status.state == "degraded" || status.state == "recovering" ||
                    st is TunnelState.Waiting
                if (part != 2) {
                // In roomy mode this 4f spacer and the 5f lower column split the leftover height
                // 4:5, pushing the switch down; otherwise variant 0 gets a fixed 28 dp top gap.
                if (roomy) Spacer(Modifier.weight(4f))
                else if (part == 0) Spacer(Modifier.height(28.dp))
                // Тумблер.
                val connected = st.isUp() && !ui.disconnecting
                PowerSwitch(
                    connected = connected, busy = busy,
                    waiting = st is TunnelState.Waiting, shaky = shaky, onToggle = onToggle
                )
                Spacer(Modifier.height(20.dp))
                // Order matters: disconnecting wins over isUp, and isUp wins over busy, so each
                // transition shows the newest intent.
                Text(when {
                    ui.disconnecting -> tr("Отключаюсь…")
                    st.isUp() -> tr("Подключено")
                    busy -> tr("Подключаюсь…")
                    st is TunnelState.Waiting -> tr("Жду сеть")
                    else -> tr("Отключено")
                }, style = BagTypography.title)
                Spacer(Modifier.height(6.dp))
                // Only a change in this triple (state class, degraded flag, disconnecting) starts
                // a 250 ms fade; shaky and whitelist are read inside the content, so their changes
                // update the text without a fade.
                Crossfade(
                    Triple(st::class, (st as? TunnelState.Connected)?.degraded, ui.disconnecting),
                    animationSpec = tween(250)
                ) { (kind, degraded, disconnecting) ->
                    val statusLine = when {
                        disconnecting ->
                            tr("ставлю интернет на паузу — не ломая профиль и обход.")
                        kind == TunnelState.Connected::class -> when {
                            degraded == true -> tr("есть вопросы по надёжности — переподключаюсь сам, подождите.")
                            status.whitelist ->
                                tr("связь вполсилы: ограничения обхода. Подключение подстроено.")
                            else -> tr("Весь ваш трафик под защитой BAG. В безопасности.")
                        }
                        kind == TunnelState.Waiting::class -> tr("Интернет пропал. Подключусь, когда появится снова.")
                        shaky -> tr("нестабильная сеть — переподключение, подождите.")
                        else -> ""
                    }
                    Text(statusLine, color = BagColors.hint, textAlign = TextAlign.Center,
                        modifier = Modifier.widthIn(max = 300.dp))
                }
                }
                if (part == 2) {
                // Traffic figures appear only for a healthy Connected state that is not
                // disconnecting.
                val up = st as? TunnelState.Connected
                if (up != null && !up.degraded && !ui.disconnecting) {
                    TrafficRow(ui.upRate, ui.downRate, up.up, up.down)
                }
                }

                if (part != 1) {
                // Чипы гаснут, пока идёт подключение или отключение.
                val chipsAlpha by animateFloatAsState(
                    targetValue = if (busy) 0f else 1f,
                    animationSpec = tween(durationMillis = if (busy) 200 else 350)
                )
                Column(
                    // На просторном экране блок чипов держит минимальную высоту, чтобы раскладка не прыгала.
                    modifier = Modifier.graphicsLayer { alpha = chipsAlpha }
                        .then(if (roomy) Modifier.heightIn(min = 96.dp) else Modifier),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Оптимистичное значение игрового режима, пока статус не обновился.
                    val gameOn = status.game != null
                    // Holds the optimistic game-mode value, with null meaning no pending change;
                    // syncGamePending runs on first entry and again whenever the confirmed gameOn
                    // flips.
                    val gamePending = remember { mutableStateOf<Boolean?>(null) }
                    LaunchedEffect(gameOn) { syncGamePending(gamePending) }
                    val gameScope = rememberCoroutineScope()
                    // Null when there is no tunnel or the platform lacks game mode, so InfoChips
                    // gets no action; the lambda is remembered per gameOn, scope and tunnel so it
                    // always sees the current confirmed value.
                    val gameAction: (() -> Unit)? = if (tunnel != null && gameModeSupported) {
                        remember(gameOn, gameScope, tunnel) {
                            { gameToggleAction(gameOn, gameScope, gamePending, tunnel) }
                        }
                    } else null

                    Spacer(Modifier.height(12.dp))
                    // A pending value overrides the confirmed one, so the chip flips at tap time.
                    InfoChips(ui, status, gamePending.value ?: gameOn, gameAction)
                    // Строка игры: при включении сразу показываем пустую, при выключении скрываем.
                    val lineGame = when (gamePending.value) {
                        // Pending true with no game data yet shows an empty GameStatus line.
                        true -> status.game ?: GameStatus()
                        false -> null
                        else -> status.game
                    }
                    if (lineGame != null) {
                        GameLine(lineGame, connected = st is TunnelState.Connected)
                    }
                }
                Column(
                    modifier = if (roomy) Modifier.weight(5f).fillMaxWidth().verticalScroll(rememberScrollState())
                               else Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                if (connecting) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        tr("нажмите выключатель, чтобы отменить"),
                        fontSize = 11.5.sp,
                        color = BagColors.hint.copy(alpha = 0.7f)
                    )
                }
                // Lockdown: Android блокирует соединения без VPN, а туннель выключен.
                if (status.lockdown && !st.isUp() && !busy) {
                    Spacer(Modifier.height(16.dp))
                    val openSettings = remember(device) { { device.openVpnSettings() } }
                    BagNotice(
                        tr("Пока туннель выключен, интернета нет: в настройках Android для Bag route включено «Блокировать соединения без VPN»."),
                        color = BagColors.warn,
                        icon = BagIcons.Warning,
                        actionLabel = if (device.canOpenVpnSettings) tr("Настройки") else null,
                        onAction = openSettings
                    )
                }
                // Другой VPN-туннель мешает подключению.
                if (status.conflict.isNotEmpty() && !st.isUp()) {
                    Spacer(Modifier.height(16.dp))
                    BagNotice(
                        trf("Работает другой туннель ({dev}). Выключите его: с двумя туннелями интернет пропадает.", "dev" to status.conflict),
                        color = BagColors.warn, icon = BagIcons.Warning
                    )
                }
                val sub = status.subscription
                // Null when there is no subscription; otherwise days left until expiry, negative
                // once expired.
                val days = sub?.let { daysLeft(it.expire) }
                val noticeScope = rememberCoroutineScope()

                // Бесплатный план: активность берём из последнего ответа или из сохранённого JSON.
                val freeActive = remember {
                    // Seeded once per composition entry from the file-level lastFreePlan, else by
                    // a substring check on the saved JSON, else false; afterwards only
                    // FreePlanCard's onChange updates it.
                    mutableStateOf(lastFreePlan?.active ?: (prefs?.freePlanJson?.contains("\"active\":true") ?: false))
                }
                if (tunnel != null && status.loggedIn) {
                    // The key string joins expire and total with "|" so a change to either gives a
                    // new value; the flag is true when total is zero or less and false without a
                    // subscription.
                    FreePlanCard(tunnel, "${status.subscription?.expire}|${status.subscription?.total}",
                        prefs, status.subscription?.let { it.total <= 0L } ?: false,
                        onChange = { freeActive.value = it })
                }
                // Полоса трафика для тарифа с лимитом, пока подписка не истекла.
                if (!freeActive.value && status.subscription != null && status.subscription!!.total > 0 &&
                    (days == null || days >= 0)) {
                    Spacer(Modifier.height(12.dp))
                    val total = status.subscription!!.total
                    // This value holds total minus used, floored at zero: total 10 GB and used 9.5
                    // GB give 0.5 GB, below total/10 = 1 GB, so text and bar turn to the warn
                    // color.
                    val used = (status.subscription!!.total - status.subscription!!.used).coerceAtLeast(0)
                    Text(trf("Трафик: осталось {left} из {total}", "left" to formatBytesLeft(used), "total" to formatBytes(total)),
                        color = if (used < total / 10) BagColors.warn else BagColors.hint,
                        style = BagTypography.hint)
                    Spacer(Modifier.height(8.dp))
                    val frac = status.subscription!!.used.toFloat() / status.subscription!!.total
                    BagProgressBar(fraction = frac,
                        color = if (used < total / 10) BagColors.warn else BagColors.brand,
                        modifier = Modifier.widthIn(max = 260.dp))
                }
                // Истекла → громкая карточка с кнопкой «Продлить»; вот-вот (≤7 дней) → тихая строка.
                if (sub != null && days != null && days < 0) {
                    Spacer(Modifier.height(16.dp))
                    val until = trf("Подписка {until}. Без неё серверы не подключатся.", "until" to (tr("закончилась") + " " + untilText(sub.expire)))
                    val renewTitle = if (payLinksAllowed) tr("Продлить на сайте") else null
                    val renew: () -> Unit = remember(tunnel, noticeScope) {
                        {
                            // With a tunnel, renewal runs as a suspend call in the screen's scope;
                            // without one a fixed pricing page opens in the browser.
                            if (tunnel != null) noticeScope.launch { renewSubscription(tunnel) }
                            else openUrl("https://vpn-vendor.example/pricing")
                        }
                    }
                    BagNotice(until, color = BagColors.warn, icon = BagIcons.Warning,
                        actionLabel = renewTitle, onAction = renew)
                } else if (sub != null && days != null && days <= 7) {
                    Spacer(Modifier.height(6.dp))
                    val untilShort = trf("Подписка {until}", "until" to untilText(sub.expire))
                    Text(untilShort,
                        color = BagColors.warn, fontSize = 12.5.sp)
                }

                // A required update shows a danger notice naming the minimum version, or the
                // latest when no minimum is given; an optional one shows the latest version plus
                // any note.
                status.update?.let { info ->
                    // Пустой url заменяем адресом сайта.
                    val dlUrl = updateLink(info.url.ifEmpty { "https://vpn-vendor.example" })
                    Spacer(Modifier.height(16.dp))
                    if (info.required) {
                        val mustText = trf("Обновите BAG до {v}: эта версия больше не поддерживается.", "v" to info.min.ifEmpty { info.latest })
                        val openDownload = remember(dlUrl) { { openUrl(dlUrl) } }
                        BagNotice(mustText, color = BagColors.danger, icon = BagIcons.Warning,
                            actionLabel = tr("Скачать"), onAction = openDownload)
                    } else {
                        val soft = trf("Доступна новая версия {v}.", "v" to info.latest) + (if (info.note.isNotEmpty()) " " + info.note else "")
                        val openDownload = remember(dlUrl) { { openUrl(dlUrl) } }
                        BagNotice(soft, color = BagColors.blue, icon = BagIcons.ArrowDown,
                            actionLabel = tr("Скачать"), onAction = openDownload)
                    }
                }

                // Falls back to empty text when the tunnel is not in the Error state, so the
                // device checks below then rely on ui.error.
                val errorReason = (st as? TunnelState.Error)?.let { vm.errorText(it.error) } ?: ""
                // Лимит устройств может прийти и в причине ошибки туннеля, и в общей ошибке экрана.
                val deviceLimited = isDeviceLimit(errorReason) || isDeviceLimit(ui.error)
                // Квантовый путь не построился: пока есть попытки — показываем счётчик,
                // иначе предлагаем перейти в обычный режим.
                if (ui.pqFailed && !st.isUp()) {
                    Spacer(Modifier.height(16.dp))
                    val pqTries = status.pqTries
                    val pqFails = status.pqFails
                    // The counter shows only while failures are between 1 and tries minus 1, e.g.
                    // 2 of 3; at 3 of 3, or with no counts, the user is offered the switch to
                    // normal mode.
                    val byPlatform = pqTries > 0 && pqFails in 1 until pqTries
                    if (byPlatform) {
                        BagNotice(
                            trf("Квантовый путь не построился. Пробую ещё ({n} из {max})", "n" to pqFails.toString(), "max" to pqTries.toString()),
                            color = BagColors.warn, icon = BagIcons.Lock
                        )
                    } else {
                        val cont = remember(vm) { { vm.connectWithoutPQ() } }
                        BagNotice(
                            tr("Квантовый путь не удалось построить. Перейти в обычный режим?"),
                            color = BagColors.warn, icon = BagIcons.Lock,
                            actionLabel = tr("Отключить квантовый режим"), onAction = cont
                        )
                    }
                } else if (deviceLimited) {
                    Spacer(Modifier.height(16.dp))
                    BagNotice(
                        deviceLimitText(),
                        color = BagColors.warn, icon = BagIcons.Warning,
                        actionLabel = tr("Устройства"), onAction = onDevices
                    )
                } else if (isDeviceRevoked(errorReason) || isDeviceRevoked(ui.error)) {
                    // Устройство отозвано — предлагаем войти заново.
                    Spacer(Modifier.height(16.dp))
                    // Does nothing when there is no tunnel; otherwise re-login runs as a suspend
                    // call with prefs in the screen's scope.
                    val relogin: () -> Unit = remember(tunnel, noticeScope, prefs) { { if (tunnel != null) noticeScope.launch { reloginDevice(prefs, tunnel) } } }
                    BagNotice(deviceRevokedText(),
                        color = BagColors.warn, icon = BagIcons.Warning,
                        actionLabel = tr("Войти заново"), onAction = relogin)
                } else if (ui.error != null && ui.error != errorReason && !errorReason.endsWith(ui.error!!)) {
                    // Ошибка вне TunnelState, если она ещё не показана в причине.
                    Spacer(Modifier.height(16.dp))
                    BagNotice(ui.error!!, color = BagColors.danger, icon = BagIcons.XCircle)
                }
                // A roomy layout leaves a smaller bottom gap because its weights already spread
                // the height.
                if (roomy) Spacer(Modifier.height(8.dp)) else Spacer(Modifier.height(20.dp))
                }
                }
                if (part == 2) bottom()
            }
        })
    }
}

/**
 * File-level and kept for the process lifetime, so every HomeScreen composition in this file reads
 * the same value when seeding freeActive.
 */
private var lastFreePlan: FreePlan? = null
