package pro.zenridor.bag.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.awt.AWTEvent
import java.awt.Color
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.desktop.AppReopenedListener
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.util.Locale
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
import pro.zenridor.bag.prefs.PrefsStore
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.BackKeys
import pro.zenridor.bag.presentation.BagApp
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController

private const val WIN_W = 400
private const val WIN_H = 700

/**
 * Desktop window hosting the shared BagApp on a fixed phone-sized surface; resizing is disabled.
 * With --tray the app starts hidden in the tray and is shown when opened from there.
 */
fun main(args: Array<String>) {
  // Only the exact argument "--tray" counts; any other argument is ignored.
  val openHidden = "--tray" in args
  DesktopDevice.installCrashHandler()
  // Set the AWT app class name (X11 WM_CLASS) before any window exists.
  runCatching {
    val toolkit = Toolkit.getDefaultToolkit()
    // Reflection on a toolkit-private field; if the field is absent, as on non-X11 toolkits, the
    // failure is swallowed and the default class name stays.
    toolkit.javaClass.getDeclaredField("awtAppClassName").apply { isAccessible = true }.set(toolkit, "bag_app")
  }

  // BAG_API overrides the core address; without it, the local default is used.
  val endpoint = DesktopCoreEndpoint(System.getenv("BAG_API") ?: "127.0.0.1:8777")
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  // Tunnel controller over the shared BagApi, talking to the core endpoint.
  val tunnel = ApiTunnelController(BagApi(endpoint), endpoint, scope)
  val home = HomeViewModel(tunnel)

  // Desktop UI prefs persisted via JsonFilePrefsStore; language defaults to the OS locale.
  val store: PrefsStore = JsonFilePrefsStore()
  // 1.25f is passed as the default scale when no stored value exists.
  val prefs = UiPrefs(store, Locale.getDefault().language, 1.25f)
  val logo = BitmapPainter(useResource("bag.png") { loadImageBitmap(it) })
  val splashMark = BitmapPainter(useResource("splash-mark.png") { loadImageBitmap(it) }, filterQuality = FilterQuality.High)
  // macOS uses the native menu-bar tray via MacTray; other systems use DesktopTray.
  val isMac = (System.getProperty("os.name") ?: "").lowercase().contains("mac")

  // Single instance: a second launch pokes the running one to show, then exits. Posted from the
  // listener thread → a buffered SharedFlow, collected on the UI side (LaunchedEffect).
  val reopen = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  // The callback may run on the listener thread; tryEmit never blocks, and the one-slot buffer
  // keeps a poke even before the UI collector is running.
  val primary = SingleInstance.acquire { reopen.tryEmit(Unit) }
  // Nothing below runs in a secondary instance, so no window, tray or prefs file handle is opened
  // twice.
  if (!primary) return // another instance is running — it was told to show; we exit
  // Status polling runs from the start, so the tray follows the tunnel even before the window shows (--tray).
  home.onResume()

  application {
    // `shown` = is the window visible. Starts hidden when launched with --tray.
    val shownState = remember { mutableStateOf(!openHidden) }
    var shown by shownState
    val macTray = if (isMac) remember {
      MacTray(onOpen = { shown = true }, onToggle = { home.toggle() }, onOverlay = { prefs.chooseGameOverlay(it) }, onQuit = MacTrayExit(this))
    } else null
    macTray?.let { mt ->
      DisposableEffect(mt) { DesktopNotify.sink = MacTrayNotifier(mt); MacTrayNotifySinkReset() }
      // Dock icon click (app reopened) shows the window again.
      DisposableEffect(Unit) {
        // Registering can fail where the desktop API lacks app events, so failure is ignored and
        // only the tray remains to reopen.
        runCatching { Desktop.getDesktop().addAppEventListener(AppReopenedListener { shown = true }) }
        // This effect owns the tray's teardown; it runs once when the application composition
        // leaves.
        MacTrayRemover(mt)
      }
      // Mirror the Game Mode switch into the tray item, and keep its icon reflecting the tunnel.
      LaunchedEffect(prefs.gameOverlay) { syncOverlay(mt, prefs) }
      // A null status, before any report, shows the tray as not running.
      LaunchedEffect(Unit) { collectStatus(tunnel, mt, shownState) }
    }

    // The visibility is published on every change of shown, including the initial one.
    LaunchedEffect(shown) { syncVisibility(shownState) }
    LaunchedEffect(Unit) { watchShowRequests(reopen, shownState) }

    // Tray survives main-window close. If the tray can't be created, closing the window would leave
    // no way back, so the close button quits instead of hiding.
    val tray = if (isMac) null else remember {
      DesktopTray.create(onOpen = { shown = true }, onToggle = { home.toggle() }, onOverlay = { prefs.chooseGameOverlay(it) }, onQuit = TrayExit(this))
    }
    // The macOS tray counts only when it actually got installed, so a failed menu-bar icon still
    // falls back to quit-on-close.
    val hasTray = tray != null || macTray?.present == true
    // Without any tray, a hidden start (--tray) would leave nothing to reopen, so the window is
    // forced visible.
    if (!hasTray && !shown) shown = true // close-button would hide forever; come back instead
    tray?.let { t ->
      DisposableEffect(Unit) { TrayRemover(t) }
      // On Windows, notifications go through the tray.
      if ((System.getProperty("os.name") ?: "").startsWith("Windows")) {
        // Notifications are routed through the tray only on Windows; elsewhere the sink stays
        // unset by this block.
        DisposableEffect(t) { DesktopNotify.sink = TrayNotifier(t); TrayNotifySinkReset() }
      }
      // Mirror the Game Mode switch into the tray item, and keep its icon reflecting the tunnel.
      LaunchedEffect(prefs.gameOverlay) { syncTrayOverlay(t, prefs) }
      LaunchedEffect(Unit) { collectTrayStatus(tunnel, t, shownState) }
    }
    // Separate in-game overlay window.
    GameOverlay(tunnel, prefs, splashMark)

    // The window starts centred at the scaled size; later scale changes resize it in place without
    // moving it.
    val windowState = remember { WindowState(position = WindowPosition(Alignment.Center), size = fixedSize(prefs.scale)) }
    LaunchedEffect(prefs.scale) { applyWindowSize(windowState, prefs) }
    Window(
      // hasTray → hide into tray. No tray → the affordance is gone, quit instead.
      onCloseRequest = { if (hasTray) shown = false else exitApplication() },
      state = windowState,
      visible = shown,
      title = "Bag route",
      icon = logo,
      undecorated = false,
      transparent = false,
      resizable = false,   // fixed size
      alwaysOnTop = false,
      onPreviewKeyEvent = remember(isMac) {
        { ev: KeyEvent ->
          // Escape, or Cmd+[ on macOS / Alt+Left elsewhere, navigates back.
          val back = ev.type == KeyEventType.KeyDown && (ev.key == Key.Escape ||
            (if (isMac) ev.isMetaPressed && ev.key == Key.LeftBracket else ev.isAltPressed && ev.key == Key.DirectionLeft))
          // Returning true consumes the key so the focused content does not also handle it.
          if (back) BackKeys.fire()
          back
        }
      },
    ) {
      // Mouse Back (side button 4) released anywhere in the window maps to BackKeys.
      DisposableEffect(Unit) {
        // Only button 4 on release triggers back, so one press fires once, not on both press and
        // release.
        val l = AWTEventListener { ev -> if (ev is MouseEvent && ev.id == MouseEvent.MOUSE_RELEASED && ev.button == 4) BackKeys.fire() }
        Toolkit.getDefaultToolkit().addAWTEventListener(l, AWTEvent.MOUSE_EVENT_MASK)
        AwtListenerRemover(l)
      }
      // Dark frame: match the in-app canvas so any 1px seam isn't a white edge.
      val frameDark = Color(0x06, 0x0E, 0x0B)
      // Set on the AWT window directly each recomposition, not through Compose state.
      window.background = frameDark
      window.contentPane.background = frameDark

      // On Windows, keep the native title bar in sync with the app.
      if (WindowsTitleBar.supported) {
        LaunchedEffect(Unit) { pulseWindowIcon(this@Window) }
        DisposableEffect(Unit) {
          // On activation, toggle always-on-top so the window manager raises the window.
          val l = object : java.awt.event.WindowAdapter() {
            override fun windowActivated(e: java.awt.event.WindowEvent?) {
              val w = window
              // Setting and clearing the flag back to back leaves the window not on top; only the
              // raise remains.
              w.isAlwaysOnTop = true; w.isAlwaysOnTop = false
            }
          }
          window.addWindowListener(l); WindowListenerRemover(this@Window, l)
        }
      }

      // Splash first; once it reveals, Warmup runs and BagApp is shown beneath it.
      val showSplash = remember { mutableStateOf(true) }
      val showApp = remember { mutableStateOf(false) }
      val warm = remember { mutableStateOf(false) }
      // Bare console liveness ping (BAG_FPS=1): if the process hangs, polls stop printing and the
      // tail shows the hang minute. Only polls the tunnel.
      if (System.getenv("BAG_FPS") == "1") LaunchedEffect(Unit) {
        var n = 0
        // The counter counts minutes since this effect started, not since process start.
        while (true) { kotlinx.coroutines.delay(60_000); println("ALIVE ${n++}min status=${tunnel.status.value?.state} err=${tunnel.lastError.value}") }
      }
      // The same switch runs the frame monitor: fps, worst frame and jank on stderr.
      if (System.getenv("BAG_FPS") == "1") LaunchedEffect(Unit) { monitorFrames(tunnel) }
      Box(Modifier.fillMaxSize()) {
        // Warmup is composed only between the splash reveal and onWarmed.
        if (warm.value) Warmup()
        // BagApp is composed once the splash reveals and stays composed after the splash is
        // removed.
        // Settings' scale grows the window and the density alike, so 400×700 dp of content fills it.
        val density = LocalDensity.current
        if (showApp.value || !showSplash.value) CompositionLocalProvider(
          LocalDensity provides Density(density.density * prefs.scale, density.fontScale),
        ) {
          BagApp(
            controller = tunnel,
            game = home,
            prefs = prefs,
            deviceClass = BagLayout.Desktop,
            device = DesktopDevice,
          )
        }
        // The splash is drawn last in the Box, so it covers BagApp until onDone clears it.
        if (showSplash.value) SplashOverlay(
          logo = splashMark,
          onReveal = { showApp.value = true; warm.value = true },
          onWarmed = { warm.value = false },
          ready = { tunnel.status.value != null || tunnel.lastError.value != null },
          lite = prefs.lite == true,
          onDone = { showSplash.value = false },
        )
      }
    }
  }
}

/**
 * Logical size 400x700 dp grown by [scale]; never taller than the usable screen height minus 40.
 */
internal fun fixedSize(scale: Float): DpSize {
  // If the screen bounds can't be read, 900 is assumed as the usable height.
  val screenH = runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.height }.getOrDefault(900)
  // Height is capped to the usable screen height minus 40, but width is not, so a tall scale
  // changes the aspect ratio. Example: scale 1.25 gives 500x875; on an 800-high screen the height
  // becomes 760.
  val h = minOf(WIN_H * scale, screenH - 40f)
  return DpSize((WIN_W * scale).dp, h.dp)
}
