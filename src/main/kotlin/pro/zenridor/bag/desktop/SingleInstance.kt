package pro.zenridor.bag.desktop

import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import kotlin.concurrent.thread
import pro.zenridor.bag.prefs.JsonFilePrefsStore

/**
 * Guarantees only one BAG.Pro process runs; a second launch surfaces the already-running
 * window instead of starting another one.
 *
 * How: an advisory [FileLock] on `<configDir>/ui.lock` is held for the whole lifetime of
 * the process by the first instance. A later instance fails to acquire it, sends a
 * `show` line to the port the first instance advertises in `<configDir>/ui.port`, and
 * returns false. The holder runs a tiny loopback listener that invokes [onShow].
 *
 * Everything fails open: if the lock can't be set up we simply allow the launch
 * (returning true).
 */
object SingleInstance {
    /** Held for the process lifetime. */
    private var lock: FileLock? = null

    /**
     * Returns true if this is the first instance (and the UI may start). If another
     * instance already owns the app it pokes it to [onShow] and returns false.
     */
    fun acquire(onShow: () -> Unit): Boolean {
        val dir = JsonFilePrefsStore.configDir().apply { mkdirs() }
        val portFile = File(dir, "ui.port")
        return try {
            val f = RandomAccessFile(File(dir, "ui.lock"), "rw")
            val channel = f.channel
            // tryLock returns null when another process holds the lock, and it throws if this JVM
            // already holds it, which the outer catch turns into a fail-open launch.
            val l = channel.tryLock()
            if (l == null) {
                // Another instance holds the lock — surface it and bail.
                try {
                    // The port file may be missing, stale or half-written; any read, parse or
                    // connect failure is swallowed, and this launch still returns false.
                    Socket(InetAddress.getLoopbackAddress(), portFile.readText().trim().toInt()).use {
                        it.getOutputStream().write("show\n".toByteArray())
                    }
                } catch (_: Throwable) { /* best effort */ }
                return false
            }
            // The RandomAccessFile is never closed, so the lock lasts as long as the process does.
            lock = l
            // We are the first instance: listen for "show" pokes on a free loopback port.
            try {
                // Port 0 picks a free ephemeral port, and 4 is the backlog of pending pokes.
                val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
                portFile.writeText(server.localPort.toString())
                thread(isDaemon = true, name = "bag-single-instance") {
                    while (true) {
                        val c = try { server.accept() } catch (_: Throwable) { break }
                        try {
                            // Setting soTimeout before reading keeps a silent client from stalling
                            // the single accept loop for more than 2 seconds.
                            c.soTimeout = 2000
                            c.use { s ->
                                val line = s.getInputStream().bufferedReader().readLine()
                                // onShow runs on this daemon thread, not on the UI thread.
                                if (line == "show") onShow()
                            }
                        } catch (_: Throwable) { /* ignore a bad poke */ }
                    }
                }
            } catch (_: Throwable) { /* no listener — still single via the lock */ }
            true
        } catch (_: Throwable) {
            true // fail open
        }
    }
}
