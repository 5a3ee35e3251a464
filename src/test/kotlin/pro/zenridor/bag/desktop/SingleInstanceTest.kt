/*
 * Checks the single-instance lock across two JVMs. This test takes the lock, then runs SecondStart
 * in a child JVM on the same class path. The child must be refused and exit 1, and the first
 * holder must get its show callback.
 */
package pro.zenridor.bag.desktop

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

class SingleInstanceTest {
    @Test
    fun aSecondStartTellsTheFirstToShowAndStops() {
        val shows = CountDownLatch(1)
        // The first acquire must succeed. Its callback, run when a later start asks to be shown,
        // releases the latch.
        assertTrue(SingleInstance.acquire { shows.countDown() })
        // The second start is another process: the lock is per process.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val second = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SecondStart::class.java.name)
            .inheritIO().start()
        assertTrue(second.waitFor(60, TimeUnit.SECONDS))
        assertEquals(1, second.exitValue())
        // The show request is awaited for up to 10 s after the child has exited, rather than
        // checked at once.
        assertTrue(shows.await(10, TimeUnit.SECONDS))
    }
}

/** A second start: exits 1 when [SingleInstance.acquire] refuses it. */
object SecondStart {
    @JvmStatic
    fun main(args: Array<String>) {
        // Exit 0 would mean the lock was granted to this second process. The test expects 1.
        exitProcess(if (SingleInstance.acquire {}) 0 else 1)
    }
}
