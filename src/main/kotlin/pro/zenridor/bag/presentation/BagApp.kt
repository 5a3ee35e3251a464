package pro.zenridor.bag.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.BagTheme
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.LocalLiteGraphics
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.NoPermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.apps.AppsScreen
import pro.zenridor.bag.presentation.bugreport.BugReportScreen
import pro.zenridor.bag.presentation.connections.ConnectionsScreen
import pro.zenridor.bag.presentation.dns.DnsScreen
import pro.zenridor.bag.presentation.doctor.DoctorScreen
import pro.zenridor.bag.presentation.games.GamesScreen
import pro.zenridor.bag.presentation.home.HomeScreen
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.presentation.home.OwnUi
import pro.zenridor.bag.presentation.import_.ImportScreen
import pro.zenridor.bag.presentation.invite.DevicesScreen
import pro.zenridor.bag.presentation.invite.InviteScreen
import pro.zenridor.bag.presentation.invite.LinkTvScreen
import pro.zenridor.bag.presentation.lanproxy.LanProxyScreen
import pro.zenridor.bag.presentation.login.LoginScreen
import pro.zenridor.bag.presentation.logs.LogsScreen
import pro.zenridor.bag.presentation.multihop.MultihopScreen
import pro.zenridor.bag.presentation.notices.NoticesBell
import pro.zenridor.bag.presentation.notices.NoticesScreen
import pro.zenridor.bag.presentation.notices.NoticesStore
import pro.zenridor.bag.presentation.overrides.OverridesScreen
import pro.zenridor.bag.presentation.own.OwnServerScreen
import pro.zenridor.bag.presentation.servers.ServersScreen
import pro.zenridor.bag.presentation.settings.SettingsScreen
import pro.zenridor.bag.presentation.split.SplitScreen
import pro.zenridor.bag.presentation.support.SupportScreen
import pro.zenridor.bag.presentation.update.UpdateFlow
import pro.zenridor.bag.presentation.update.UpdateRequiredScreen
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * The program's shell, composed by the desktop Main: theme and layout locals, the "back" chain,
 * sign-in while the account is signed out, the trouble screen while the service can't be reached,
 * and otherwise the current [Screen] under an app bar with its title, "back" and the way to
 * Settings.
 */
@Composable
fun BagApp(
    controller: ApiTunnelController,
    game: HomeViewModel,
    prefs: UiPrefs,
    deviceClass: BagLayout,
    device: DevicePermissions = NoPermissions,
) {
    val status by controller.status.collectAsState()
    val error by controller.lastError.collectAsState()
    val scope = rememberCoroutineScope()
    // Screens opened on top of Home, the current one last.
    val stack = remember { mutableStateListOf(Screen.Home) }
    val screen = stack.last()
    val open: (Screen) -> Unit = { if (stack.last() != it) stack.add(it) }
    // True when a screen was left.
    val pop: () -> Boolean = { (stack.size > 1).also { if (it) stack.removeAt(stack.lastIndex) } }
    val steps = remember { BackSteps() }
    // The app bar's refresh of the server list, and the line that tells its outcome for a while.
    val refreshing = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(3_000); toast.value = null } }
    // Service notices: one store for the bell, the Home card and the Notices screen. It is read
    // again every minute while signed in; on the desktop each new notice also raises a system one.
    val notices = remember(controller) { NoticesStore(controller.api, prefs) }
    val noticeItems by notices.items.collectAsState()
    val signedIn = status?.loggedIn == true
    // Once signed out, the next sign-in starts again from Home.
    val signedOut = status?.loggedIn == false
    LaunchedEffect(signedOut) { if (signedOut) stack.removeRange(1, stack.size) }
    LaunchedEffect(notices, signedIn) {
        while (signedIn) {
            notices.refresh(desktop = true)
            delay(60_000)
        }
    }
    // "Позже" on the required-update screen lets the user in for the rest of the session.
    var updateLater by remember { mutableStateOf(false) }

    // The status is polled while the program is shown, so the sign-in and trouble screens notice
    // a change as well as Home does.
    DisposableEffect(game) {
        game.onResume()
        HomePauseOnDispose(game)
    }
    // Pollers that wait for the screen (awaitOnScreen) pause while Main keeps the window hidden.
    LaunchedEffect(Unit) { UiVisibility.shown.collect { UiVisibility.onScreen.value = it } }
    // "Back" (Esc and the other keys Main maps): the newest in-screen step first, then the
    // previous screen.
    val goBack: () -> Boolean = remember(steps) { { steps.handle() || pop() } }
    DisposableEffect(goBack) {
        BackKeys.handler = goBack
        // "Leave without saving" drops the screen the guard stands on.
        steps.leave = pop
        BackHandlerRelease(goBack)
    }

    BagTheme(prefs.theme) {
        CompositionLocalProvider(
            LocalBagLayout provides deviceClass,
            LocalLiteGraphics provides (prefs.lite ?: device.weakDevice),
            LocalBackSteps provides steps,
        ) {
            Box(Modifier.fillMaxSize().background(BagColors.background), contentAlignment = Alignment.Center) {
                val st = status
                val err = error
                when {
                    // No status yet and the last poll failed: the service is down or refuses us.
                    st == null && err != null ->
                        TroubleScreen(err, onRetry = { scope.launch { restartTunnel(controller) } })
                    // Main's splash covers the wait for the first status.
                    st == null -> Unit
                    st.update?.required == true && !updateLater ->
                        UpdateRequiredScreen(st.update, UpdateFlow.of(controller.api), onLater = { updateLater = true })
                    !st.loggedIn -> LoginScreen(controller)
                    else -> Column(Modifier.fillMaxSize()) {
                        // The list is read here so the badge follows it; the store counts the unread.
                        val unread = noticeItems.let { notices.unread }
                        AppBar(
                            screen, onBack = if (stack.size > 1) ({ pop() }) else null, onSettings = { open(Screen.Settings) },
                            unread = unread, onNotices = { open(Screen.Notices) },
                            onRefresh = if (screen == Screen.Servers) ({ scope.launch { refreshServers(refreshing, controller, toast) } }) else null,
                            refreshing = refreshing.value,
                            onClearHistory = if (screen == Screen.Logs) ({ scope.launch { clearTunnelHistory(controller) } }) else null,
                        )
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            val home: @Composable () -> Unit = {
                                HomeScreen(
                                    vm = game,
                                    matrix = prefs.matrix,
                                    tunnel = controller,
                                    onToggle = game::toggle,
                                    onChooseServer = { open(Screen.Servers) },
                                    device = device,
                                    onDevices = { open(Screen.Devices) },
                                    onNotices = { open(Screen.Notices) },
                                    notices = notices,
                                    prefs = prefs,
                                    onOwn = { OwnUi.selected = it; open(Screen.OwnServer) },
                                )
                            }
                            // One branch per screen; a screen with no branch yet shows Home.
                            when (screen) {
                                Screen.Home -> home()
                                Screen.Apps -> AppsScreen(controller)
                                Screen.Split -> SplitScreen(controller)
                                Screen.Dns -> DnsScreen(controller)
                                Screen.LanProxy -> LanProxyScreen(controller, onSaved = { pop() })
                                Screen.Overrides -> OverridesScreen(controller, device, onDone = { pop() })
                                Screen.LinkTv -> LinkTvScreen(controller, device, onDone = { pop() })
                                Screen.Devices -> DevicesScreen(controller)
                                Screen.Invite -> InviteScreen(controller, device)
                                Screen.Settings -> SettingsScreen(
                                    tunnel = controller,
                                    prefs = prefs,
                                    device = device,
                                    onLogs = { open(Screen.Logs) },
                                    onConnections = { open(Screen.Connections) },
                                    onApps = { open(Screen.Apps) },
                                    onSplit = { open(Screen.Split) },
                                    onDoctor = { open(Screen.Doctor) },
                                    onDisclosure = { open(Screen.DisclosureAgain) },
                                    onLanProxy = { open(Screen.LanProxy) },
                                    onImport = { open(Screen.Import) },
                                    onGames = { open(Screen.Games) },
                                    onBugReport = { open(Screen.BugReport) },
                                    onInvite = { open(Screen.Invite) },
                                    onLinkTv = { open(Screen.LinkTv) },
                                    onDevices = { open(Screen.Devices) },
                                    onDns = { open(Screen.Dns) },
                                    onMultihop = { open(Screen.Multihop) },
                                    onOverrides = { open(Screen.Overrides) },
                                    onSupport = { open(Screen.Support) },
                                )
                                Screen.Servers -> ServersScreen(controller, game, prefs.advanced, onPicked = { pop() })
                                Screen.OwnServer -> OwnServerScreen(controller, game)
                                Screen.Multihop -> MultihopScreen(controller)
                                Screen.Import -> ImportScreen(controller, onDone = { pop() })
                                Screen.Notices -> NoticesScreen(notices)
                                Screen.Games -> GamesScreen(controller, prefs)
                                Screen.Doctor -> DoctorScreen(controller)
                                Screen.Connections -> ConnectionsScreen(controller)
                                Screen.Logs -> LogsScreen(controller)
                                Screen.BugReport -> BugReportScreen(controller, onDone = { pop() })
                                Screen.Support -> SupportScreen(controller)
                                else -> home()
                            }
                            toast.value?.let {
                                Text(
                                    it,
                                    Modifier.align(Alignment.BottomCenter).padding(16.dp).clip(RoundedCornerShape(12.dp))
                                        .background(BagColors.surfaceRaised).padding(horizontal = 16.dp, vertical = 10.dp),
                                    color = BagColors.text, fontSize = 14.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Title of the current screen, "back" when there is a screen to go back to, the notices bell on
 * Home, the refresh of the server list where [onRefresh] is given (a spinner while [refreshing]),
 * the journal's "clear history" where [onClearHistory] is given, and Settings.
 */
@Composable
private fun AppBar(
    screen: Screen, onBack: (() -> Unit)?, onSettings: () -> Unit, unread: Int, onNotices: () -> Unit,
    onRefresh: (() -> Unit)? = null, refreshing: Boolean = false, onClearHistory: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) BagIconButton(BagIcons.ChevronLeft, onBack, 24.dp)
        else Spacer(Modifier.size(24.dp))
        Text(
            tr(screen.title),
            Modifier.weight(1f).padding(horizontal = 12.dp),
            color = BagColors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (onRefresh != null) {
            if (refreshing) CircularProgressIndicator(Modifier.padding(8.dp).size(22.dp), color = BagColors.brand, strokeWidth = 2.dp)
            else BagIconButton(BagIcons.Refresh, onRefresh, 22.dp)
        }
        if (screen == Screen.Home) NoticesBell(unread, onNotices)
        if (onClearHistory != null) BagIconButton(BagIcons.Trash, onClearHistory, 22.dp)
        if (screen != Screen.Settings) BagIconButton(BagIcons.Settings, onSettings, 22.dp)
    }
}
