package pro.zenridor.bag.desktop

import androidx.compose.runtime.withFrameNanos
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Мерит интервалы между кадрами интерфейса. Частота кадров выводится каждую
 * секунду, а кадр длиннее 25 мс помечается отдельно как рывок.
 */
internal suspend fun CoroutineScope.monitorFrames(tunnel: ApiTunnelController) {
    // Отсчёт до первого кадра; передаётся в замер туннеля.
    val t0 = System.nanoTime()
    // The first frame only sets the baseline; it is not counted as a frame or measured as a gap.
    var last = withFrameNanos { it }
    val f0 = last
    var frames = 0
    var worst = 0L
    var jank = 0
    var start = last

    // Сколько прошло от старта процесса до первого кадра.
    val started = ProcessHandle.current().info().startInstant().orElse(null)
    if (started != null) {
        System.err.println("  первый кадр через " + Duration.between(started, Instant.now()).toMillis() + " мс после старта процесса")
    }

    // The tunnel probe runs beside the frame loop, so that loop is never held up.
    launch { logStateChanges(tunnel, t0) }

    while (true) {
        withFrameNanos { now ->
            val dt = now - last
            last = now
            // Разрыв больше 10 с кадром не считается: счётчики не трогаем.
            if (dt > 10_000_000_000L) return@withFrameNanos
            frames++
            worst = maxOf(worst, dt)
            // Anything over 25 ms is reported as a jank, with the time since the first frame, e.g.
            // 40 ms at 3200 ms.
            if (dt > 25_000_000L) {
                jank++
                System.err.println("  рывок ${dt / 1_000_000} мс на ${(now - f0) / 1_000_000} мс")
            }
            // Once a second of frame time has passed, e.g. 60 frames in 1.0 s prints fps 60, and
            // all counters start over from this frame.
            if (now - start >= 1_000_000_000L) {
                System.err.println("fps $frames, худший кадр ${worst / 1_000_000} мс, рывков $jank")
                frames = 0; worst = 0; jank = 0; start = now
            }
        }
    }
}
