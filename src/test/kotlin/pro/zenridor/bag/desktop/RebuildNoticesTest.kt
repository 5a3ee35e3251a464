/*
 * Feeds RebuildNotices a sequence of Status polls with millisecond timestamps and checks which
 * polls yield a notice, by its title. next returns null when nothing is announced. Each call's
 * result depends on the state carried over from earlier calls, so the order of calls matters.
 */
package pro.zenridor.bag.desktop

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.Test
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.l10n.tr

class RebuildNoticesTest {
    /**
     * A connected status on profile de-1, used as the protected baseline between other states.
     */
    private val up = Status(connected = true, state = "connected", profile = "de-1")

    @Test
    fun aDroppedSessionIsAnnouncedOnceAndItsReturnToo() {
        val notices = RebuildNotices()
        // The first poll only learns that the session is protected.
        assertNull(notices.next(up, 0))
        assertEquals(tr("BAG: сеть сменилась"), notices.next(Status(state = "recovering"), 20_000)?.title)
        // A repeated recovering poll is the same drop, so it yields nothing.
        assertNull(notices.next(Status(state = "recovering"), 40_000))
        assertEquals(tr("BAG: снова защищено"), notices.next(up, 60_000)?.title)
    }

    @Test
    fun aUserStopIsSilentAndNothingFollowsItUntilProtectedAgain() {
        val notices = RebuildNotices()
        notices.next(up, 0)
        assertNull(notices.next(Status(state = "offline", reason = "stopped"), 20_000))
        // A different offline reason right after a stop stays silent too.
        assertNull(notices.next(Status(state = "offline", reason = "no_network"), 40_000))
    }

    @Test
    fun theSameTitleWithinTheCooldownIsDropped() {
        val notices = RebuildNotices(cooldownMs = 15_000)
        val pq = Status(connected = true, state = "connected", reason = "pq_unavailable")
        val title = tr("BAG: квантовая защита недоступна")
        assertEquals(title, notices.next(pq, 0)?.title)
        notices.next(up, 5_000)
        // At 10 000 ms the same title comes only 10 000 ms after the one at 0, inside the 15 000
        // ms cooldown. It is dropped although an up poll came between them.
        assertNull(notices.next(pq, 10_000))
        notices.next(up, 12_000)
        // At 25 000 ms more than 15 000 ms have passed since the notice at 0, so the same title
        // shows again.
        assertEquals(title, notices.next(pq, 25_000)?.title)
    }
}
