/*
 * Shows a small always-on-top ping indicator while a game is running through the tunnel. On macOS
 * with an executable helper next to the packaged app, it only starts and stops that external
 * process as the preference and game state change. Elsewhere it reads the tunnel status and stays
 * hidden until there is a connection, a running game and at least one sample. It then colours the
 * ping from loss, ping and jitter and draws it in a transparent, non-focusable window at the
 * top-right of the usable screen area.
 */
package pro.zenridor.bag.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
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

import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Размер оверлея: логотип + пинг. */
private val OVERLAY = DpSize(92.dp, 26.dp)

@Composable
fun ApplicationScope.GameOverlay(tunnel: ApiTunnelController, prefs: UiPrefs, mark: Painter) {
    // Non-null only on macOS when the helper file is executable; in that case no Compose window is
    // ever created.
    val mac = macOverlayHelper()
    if (mac != null) {
        // macOS: оверлей рисует отдельный AppKit-хелпер, пока идёт игра.
        val status by tunnel.status.collectAsState()
        val game = status?.game
        val show = status?.connected == true && game != null && game.running.isNotEmpty()
        // Both keys restart the effect. Each change disposes the old one, which destroys any
        // running helper, and a new helper starts only when both are true. A failed start yields
        // null, so there is nothing to destroy.
        DisposableEffect(prefs.gameOverlay, show) {
            val proc = if (prefs.gameOverlay && show) runCatching {
                ProcessBuilder(mac.first, mac.second)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
            }.getOrNull() else null
            onDispose { proc?.destroy() }
        }
        return
    }
    val status by tunnel.status.collectAsState()
    val game = status?.game
    // A zero sample count means nothing has been measured yet, so no overlay shows a meaningless
    // ping.
    if (!prefs.gameOverlay || status?.connected != true || game == null ||
        game.running.isEmpty() || game.samples <= 0) return

    val ping = game.rttMs
    val jitter = game.jitterMs
    // Any lost packet forces danger. For example, ping 80 and jitter 5 with no loss is not danger
    // (80<120, 5<30) and not brand (80 is not below 70), so it falls to warn.
    val tint = when {
        game.lost > 0 || ping >= 120 || jitter >= 30 -> BagColors.danger
        ping < 70 && jitter < 10 -> BagColors.brand
        else -> BagColors.warn
    }
    // The corner is computed only when the state is first remembered, so later screen changes do
    // not move the window.
    val state = rememberWindowState(position = cornerPosition(), size = OVERLAY)

    // The close callback does nothing; the window disappears only when the checks above fail and
    // it is no longer composed.
    Window(
        onCloseRequest = {},
        state = state,
        title = "BAG — пинг",
        undecorated = true, // полноценный оверлей без заголовка
        transparent = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        // This is set on the AWT window as well as through focusable, so the game keeps keyboard
        // and mouse focus.
        window.isFocusableWindowState = false // не красть фокус/клики у игры
        window.type = java.awt.Window.Type.UTILITY
        if (WindowsTitleBar.supported)
            LaunchedEffect(Unit) { windowEffect(window) }
        // Полупрозрачная «пилюля» по центру окна
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The layer alpha multiplies the background alpha, so the black ends up at about 0.72
            // × 0.38 ≈ 0.27 opacity.
            Row(
                Modifier.graphicsLayer { alpha = 0.72f }
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.38f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = mark, contentDescription = null,
                    modifier = Modifier.size(15.dp, 8.dp),
                )
                Spacer(Modifier.width(5.dp))
                // Tabular digits ("tnum") keep the text width steady as the ping changes.
                BasicText(
                    "$ping мс",
                    style = TextStyle(
                        color = tint,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum",
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/** macOS: команда запуска AppKit-хелпера оверлея (bag-overlay + splash-mark). Null вне
 * macOS или если хелпер не исполняемый. */
private fun macOverlayHelper(): Pair<String, String>? {
    if (!System.getProperty("os.name").orEmpty().lowercase().contains("mac")) return null
    // If this property is missing, the helper is not used and the Compose window path runs
    // instead.
    val appPath = System.getProperty("jpackage.app-path") ?: return null
    // The helper is looked up in the launcher's own directory, and the image in the Resources
    // folder beside it. Only the helper is checked, so the image path is passed even if that file
    // is absent.
    val macOS = File(appPath).parentFile ?: return null
    val hlp = File(macOS, "bag-overlay")
    val mark = File(macOS.parentFile, "Resources/splash-mark.png")
    return if (hlp.canExecute()) hlp.path to mark.path else null
}

/** Правый верхний угол рабочей области экрана; при ошибке — выравнивание TopEnd. */
private fun cornerPosition(): WindowPosition = try {
    val b = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    // This uses the usable area, without taskbar or menu bar. For example, x=0 and width=1920 give
    // x = 1920 − 92 − 10 = 1818 and y = 8, with pixels taken directly as dp.
    WindowPosition((b.x + b.width - OVERLAY.width.value - 10).dp, (b.y + 8).dp)
} catch (e: Throwable) {
    WindowPosition(Alignment.TopEnd)
}
