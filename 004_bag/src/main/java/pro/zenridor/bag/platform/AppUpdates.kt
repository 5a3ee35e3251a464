package pro.zenridor.bag.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Cross-screen hooks for the self-updater, wired by platform code.
 * Null until wired — callers no-op then.
 */
object AppUpdates {
    var play: ((Boolean) -> Unit)? = null
    var installFile: (suspend (url: String, expectedSha: String) -> Unit)? = null

    /**
     * Monotonic instant of the last tap on the update notice, or null.
     * Read via [takeNoticeTap], valid for two minutes.
     */
    private var noticeTap by mutableStateOf<TimeMark?>(null)

    /**
     * A monotonic mark keeps the two-minute window unaffected by wall-clock changes.
     */
    fun noticeTapped(now: TimeMark = TimeSource.Monotonic.markNow()) {
        noticeTap = now
    }

    /**
     * Consumes the tap. It is cleared even when older than two minutes, so a stale tap returns
     * false once and is never reported later.
     */
    fun takeNoticeTap(): Boolean {
        val t = noticeTap ?: return false
        noticeTap = null
        return t.elapsedNow() < 2.toDuration(DurationUnit.MINUTES)
    }

    /** A tap is pending and not yet consumed — read in composition. */
    val noticePending: Boolean get() = noticeTap != null
}
