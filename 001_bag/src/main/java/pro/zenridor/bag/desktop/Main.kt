package pro.zenridor.bag.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application

import java.awt.AWTEvent
import java.awt.Color
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.desktop.AppReopenedListener
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.Locale

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow

import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.splash.SplashOverlay
import pro.zenridor.bag.platform.DesktopCoreEndpoint
import pro.zenridor.bag.platform.DesktopDevice
import pro.zenridor.bag.platform.DesktopNotify
import pro.zenridor.bag.prefs.JsonFilePrefsStore
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.BagApp
import pro.zenridor.bag.presentation.BackKeys
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController

private const val WIN_H = 700
private const val WIN_W = 400

fun main(args: Array<String>) {
    // Start hidden in the tray when launched with `--tray`.
    val startInTray = args.contains("--tray")
    DesktopDevice.installCrashHandler()
    // Give the JVM a stable app class name, which the desktop environment uses
    // to group the taskbar / dock entry.
    runCatching {
        val tk = Toolkit.getDefaultToolkit()
        // Reflection on a private toolkit field; any failure is swallowed by runCatching and
        // startup continues.
        val f = tk.javaClass.getDeclaredField("awtAppClassName").apply { isAccessible = true }
        f.set(tk, "bag_app")
    }
    // The running core's API endpoint; BAG_API overrides the default local address.
    val api = System.getenv("BAG_API") ?: "127.0.0.1:8777"
    val endpoint = DesktopCoreEndpoint(api)
    // SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val controller = ApiTunnelController(BagApi(endpoint), endpoint, scope)
    val homeVm = HomeViewModel(controller)
    val prefs = UiPrefs(JsonFilePrefsStore(), Locale.getDefault().language, 1.25f)
    // The app logo (bag.png), used for the window/taskbar/dock icon.
    val icon: Painter =
        useResource("bag.png") { BitmapPainter(loadImageBitmap(it)) }
    // The route-marker drawn on the splash, filtered with high quality so it
    // stays smooth as the window scales.
    val splashMark: Painter =
        useResource("splash-mark.png") { BitmapPainter(loadImageBitmap(it), filterQuality = FilterQuality.High) }
    val isMac = (System.getProperty("os.name") ?: "").lowercase().contains("mac")
    // A single running instance: a second launch asks this one to show its
    // window instead of starting a duplicate.
    val showRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // A false result means another instance holds the lock; that instance receives the show
    // request through its callback, so this process exits before any window or tray is created.
    if (!SingleInstance.acquire { showRequests.tryEmit(Unit) }) return
    application {
        // Kept as a State object, not just a delegated var, so the mirror functions can read and
        // write the same visibility.
        val shownState = remember { mutableStateOf(!startInTray) }
        var shown by shownState
        val mac = if (isMac) remember { MacTray({ shown = true }, { homeVm.toggle() }, { prefs.chooseGameOverlay(it) }, this::exitApplication) } else null
        if (mac != null) {
            DisposableEffect(mac) {
                DesktopNotify.setSink { s, b -> mac.notify(s, b) }
                // Resets the sink to a no-op so later notifications don't reach a disposed
                // menu-bar item.
                onDispose { DesktopNotify.setSink { _, _ -> } }
            }
            DisposableEffect(Unit) {
                runCatching { Desktop.getDesktop().addAppEventListener(AppReopenedListener { shown = true }) }
                onDispose { mac.remove() }
            }
            // The Overlay submenu reflects the persisted preference; re-synced
            // whenever the preference changes.
            LaunchedEffect(prefs.gameOverlay) { mac.setOverlay(prefs.gameOverlay) }
            // Keep the menu-bar menu in sync with the tunnel status.
            LaunchedEffect(Unit) { mirrorMacTray(controller, mac, shownState) }
        }
        // Runs again each time the window becomes visible, so the app menu is installed once a
        // window exists.
        LaunchedEffect(shown) { if (shown) installMacAppMenu() }
        // A second launch emitted a show request: bring this instance's window back.
        LaunchedEffect(Unit) {
            showRequests.collect {
                shown = true
            }
        }
        val tray = if (!isMac) remember { DesktopTray.create({ shown = true }, { homeVm.toggle() }, { prefs.chooseGameOverlay(it) }, this::exitApplication) } else null
        // On macOS the MacTray is always created, but it counts only if its menu-bar item is
        // actually present.
        val trayReady = tray != null || mac?.present == true
        // If the tray/menu-bar couldn't start, the close button quits — so never
        // start hidden with no way to get the window back.
        if (!trayReady && !shown) shown = true
        if (tray != null) {
            DisposableEffect(Unit) { onDispose { tray.dispose() } }
            // On Windows, notifications are shown through the tray icon.
            if ((System.getProperty("os.name") ?: "").startsWith("Windows")) {
                DisposableEffect(tray) {
                    DesktopNotify.setSink { s, b -> tray.notify(s, b) }
                    onDispose {
                        // Same reset for the tray icon when it is disposed.
                        DesktopNotify.setSink { _, _ -> }
                    }
                }
            }
            LaunchedEffect(prefs.gameOverlay) { tray.setGameOverlay(prefs.gameOverlay) }
            // Keep the tray menu in sync with the tunnel status.
            LaunchedEffect(Unit) { mirrorTray(controller, tray, shownState) }
        }
        // Game overlay window.
        GameOverlay(this, controller, prefs, splashMark)
        val winState = remember {
            WindowState(
                position = WindowPosition(Alignment.Center),
                size = fixedSize(prefs.scale),
            )
        }
        // Resize the window when the UI scale changes.
        LaunchedEffect(prefs.scale) { winState.size = fixedSize(prefs.scale) }
        // Closing only hides the window when a tray or menu-bar item exists to bring it back;
        // otherwise it exits.
        val onClose = { if (trayReady) shown = false else exitApplication() }
        Window(
            onCloseRequest = onClose,
            title = "Bag route",
            icon = icon,
            state = winState,
            visible = shown,
            resizable = false,
            onPreviewKeyEvent = { key ->
                when {
                    // Only key-down is handled, so one press fires back once and not again on
                    // release.
                    key.type != KeyEventType.KeyDown -> false
                    key.key == Key.Escape -> { BackKeys.fire(); true }
                    // Cmd+[ on macOS and Alt+Left elsewhere follow each platform's usual back
                    // shortcut.
                    isMac && key.isMetaPressed && key.key == Key.LeftBracket -> { BackKeys.fire(); true }
                    !isMac && key.isAltPressed && key.key == Key.DirectionLeft -> { BackKeys.fire(); true }
                    else -> false
                }
            },
        ) {
            // Back mouse button (button 4) fires the shared back hook.
            DisposableEffect(Unit) {
                val listener = AWTEventListener { e ->
                    if (e is MouseEvent && e.id == MouseEvent.MOUSE_RELEASED && e.button == 4) BackKeys.fire()
                }
                // A global AWT listener is used because Compose pointer events don't expose mouse
                // button 4; it is removed when the window leaves composition.
                Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_EVENT_MASK)
                onDispose { Toolkit.getDefaultToolkit().removeAWTEventListener(listener) }
            }
            // Dark window background instead of Swing's default light gray.
            val bgColor = Color(6, 14, 11)
            // Set on every recomposition of the window content; both the frame and its content
            // pane need it or the default gray shows while resizing.
            window.background = bgColor
            window.contentPane.background = bgColor
            // Native title bar styling where supported.
            if (WindowsTitleBar.supported) {
                LaunchedEffect(Unit) { window.applyTitleBar() }
                DisposableEffect(Unit) {
                    val focus = object : WindowAdapter() {
                        // Repaint on focus changes so the custom title bar redraws its active and
                        // inactive look.
                        override fun windowActivated(e: WindowEvent) { window.repaint() }
                        override fun windowDeactivated(e: WindowEvent) { window.repaint() }
                    }
                    window.addWindowListener(focus)
                    onDispose { window.removeWindowListener(focus) }
                }
            }
            var splash by remember { mutableStateOf(true) }
            var reveal by remember { mutableStateOf(false) }
            // Warmup runs once the splash reveals the app and stops when the splash ends it.
            var warm by remember { mutableStateOf(false) }
            // Frame-rate probing only runs when BAG_FPS is exactly "1".
            if (System.getenv("BAG_FPS") == "1") {
                LaunchedEffect(Unit) { runFpsProbe(controller) }
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                if (warm) Warmup()
                // The app is composed under the splash as soon as it reveals, so it is ready
                // before the overlay is dismissed.
                if (reveal || !splash) {
                    BagApp(controller, homeVm, prefs, BagLayout.Desktop, device = pro.zenridor.bag.platform.DesktopDevice)
                }
                // The splash can leave once the controller reports either a status or an error, so
                // a failed core does not hold it forever.
                if (splash) SplashOverlay(splashMark, onReveal = { reveal = true; warm = true }, endWarm = { warm = false }, ready = { controller.status.value != null || controller.lastError.value != null }, lite = prefs.lite == true, onDismiss = { splash = false })
            }
        }
    }
}

// A fixed, non-resizable window size scaled by the UI scale; the height is
// capped to the usable screen height (900 if it can't be read).
private fun fixedSize(s: Float) = run {
    // Falls back to 900 when no screen bounds can be read, for example in a headless environment.
    val wa = runCatching { java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.height }.getOrDefault(900)
    // Height is clamped, width is not: at scale 1.25 the ideal size is 500 x 875 dp, and on a
    // 768-high work area the height becomes 728.
    DpSize((WIN_W * s).dp, min(WIN_H * s, wa - 40f).dp)
}
