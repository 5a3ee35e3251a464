package pro.zenridor.bag.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import java.awt.GraphicsEnvironment
import java.io.File
import java.util.Locale

import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Floating in-game latency badge, shown while the overlay toggle is on and a game is running over a
 *  connected tunnel. On macOS a bundled native helper ([macOverlayHelper]) is launched instead; otherwise a
 *  small undecorated, non-focusable, always-on-top window in the screen corner shows the RTT. */
@Composable
fun ApplicationScope.GameOverlay(tunnel: ApiTunnelController, prefs: UiPrefs, mark: Painter) {
    val helper = macOverlayHelper()
    if (helper != null) {
        // macOS: while the toggle is on and a game is running, run the helper; stop it otherwise and
        // when this leaves the composition.
        val status by tunnel.status.collectAsState()
        val busy = status?.connected == true && status?.game != null && status?.game!!.running.isNotEmpty()
        // Keyed on the toggle and the busy flag, so the helper is started or stopped only when one
        // of them changes, not on every status update.
        DisposableEffect(prefs.gameOverlay, busy) {
            // A failed launch yields null, and then dispose has nothing to stop.
            val proc = if (prefs.gameOverlay && busy) runCatching {
                // The helper's output is discarded so a full pipe buffer can never block it.
                ProcessBuilder(helper.first, helper.second)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            }.getOrNull() else null
            onDispose {
                if (proc != null) {
                    proc.destroy()
                    // Gives the helper up to 400 ms to exit on the polite signal before it is
                    // killed outright, so a restart with a new toggle or game state never leaves
                    // two helpers running.
                    runCatching { proc.waitFor(400L, java.util.concurrent.TimeUnit.MILLISECONDS) }
                    runCatching { if (proc.isAlive) proc.destroyForcibly() }
                }
            }
        }
        return
    }
    val st by tunnel.status.collectAsState()
    val g = st?.game
    // Nothing is shown until at least one sample exists, so an initial zero RTT never appears as a
    // reading.
    if (!prefs.gameOverlay || st == null || !st!!.connected || g == null || g.running.isEmpty() || g.samples <= 0) return
    val c = when {
        // Any loss, RTT of 120 ms or more, or jitter of 30 ms or more means danger. It is only
        // green below 70 ms RTT with jitter under 10 ms, and anything in between is a warning.
        g.lost > 0 || g.rttMs >= 120 || g.jitterMs >= 30 -> BagColors.danger
        else -> if (g.rttMs < 70 && g.jitterMs < 10) BagColors.brand else BagColors.warn
    }
    val state = rememberWindowState(position = cornerPosition(), size = OVERLAY)
    Window(
        onCloseRequest = {}, state = state, title = "BAG — пинг",
        undecorated = true, alwaysOnTop = true, transparent = true, resizable = false, focusable = false,
    ) {
        // Setting both the Compose flag and the AWT focusable state keeps the game from losing
        // focus when the badge appears.
        window.focusableWindowState = false
        // UTILITY keeps the window off the taskbar. AWT takes a type only before the window is
        // displayable, and the content is composed after that here.
        if (!window.isDisplayable) window.type = java.awt.Window.Type.UTILITY
        if (WindowsTitleBar.supported) LaunchedEffect(Unit) { clickThroughWindow(this@Window) }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Row(
                Modifier.graphicsLayer { alpha = 0.72f }.clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.38f)).padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
            ) {
                Image(mark, contentDescription = null, modifier = Modifier.size(width = 15.dp, height = 8.dp))
                Spacer(Modifier.width(5.dp))
                BasicText(
                    text = "${g.rttMs} мс",
                    style = TextStyle(color = c, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
                    maxLines = 1,
                )
            }
        }
    }
}

/** On macOS, locates the bundled overlay helper next to the app launcher. Returns the helper path and the
 *  splash-mark path to pass to it; null off-macOS, outside a packaged app, or when the helper isn't
 *  executable (so callers fall back to the Compose badge in [GameOverlay]). */
private fun macOverlayHelper(): Pair<String, String>? {
    val os = System.getProperty("os.name") ?: ""
    if (!os.lowercase(Locale.ROOT).contains("mac")) return null
    val app = System.getProperty("jpackage.app-path") ?: return null
    // The launcher lives in Contents/MacOS, so the splash mark is looked up in the sibling
    // Resources folder.
    val macos = File(app).parentFile ?: return null       // Contents/MacOS
    val helper = File(macos, "bag-overlay")
    val mark = File(macos.parentFile, "Resources/splash-mark.png")
    return if (helper.canExecute()) helper.path to mark.path else null
}

private val OVERLAY = DpSize(92.dp, 26.dp)

private fun cornerPosition(): WindowPosition = runCatching {
    val b = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    // Pins the badge 10 dp from the right edge and 8 dp from the top of the usable screen area,
    // e.g. bounds x=0, width=1920 give x = 1920 - 92 - 10 = 1818. AWT bounds are used directly as
    // dp; if the environment can't be queried, the window falls back to the top-end alignment.
    WindowPosition((b.x + b.width - OVERLAY.width.value - 10).dp, (b.y + 8).dp)
}.getOrDefault(WindowPosition(Alignment.TopEnd))
