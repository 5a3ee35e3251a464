/*
 * Measures Compose frame pacing for diagnostics: each frame's gap is counted, tracked as the
 * worst, and flagged as a jank above 25 ms, with a per-second summary printed to stderr.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.withFrameNanos
import java.time.Duration
import java.time.Instant
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Диагностика FPS: считаем кадры из withFrameNanos, раз в секунду пишем в stderr. */
private suspend fun measureFrames(scope: CoroutineScope, tunnel: ApiTunnelController) {
    val t0 = System.nanoTime()
    // The first frame's timestamp seeds the previous time, the origin f0 and the window start.
    var last = withFrameNanos { it }
    val f0 = last
    var frames = 0
    var worst = 0L
    var jank = 0
    var start = last

    // Время от старта процесса до первого кадра.
    ProcessHandle.current().info().startInstant().orElse(null)?.let { t ->
        System.err.println("  первый кадр через ${Duration.between(t, Instant.now()).toMillis()} мс после старта процесса")
    }

    // Launched separately, since the frame loop below never returns.
    scope.launch { logStateChanges(tunnel, t0) }

    while (true) {
        withFrameNanos { now ->
            val dt = now - last
            // Updated before the long-gap check, so a skipped pause doesn't inflate the next gap.
            last = now
            // Промежуток длиннее 10 с кадром не считаем.
            if (dt > 10_000_000_000L) return@withFrameNanos
            frames++
            worst = max(worst, dt)
            if (dt > 25_000_000L) {
                jank++
                System.err.println("  рывок ${dt / 1_000_000} мс на ${(now - f0) / 1_000_000} мс")
            }
            // Windows are timed by frame timestamps; for example, 60 frames over 1.0 s print fps
            // 60, then all counters reset.
            if (now - start >= 1_000_000_000L) {
                System.err.println("fps $frames, худший кадр ${worst / 1_000_000} мс, рывков $jank")
                frames = 0
                worst = 0
                jank = 0
                start = now
            }
        }
    }
}
