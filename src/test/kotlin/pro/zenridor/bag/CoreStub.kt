package pro.zenridor.bag

import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import pro.zenridor.bag.platform.DesktopCoreEndpoint

/**
 * Runs the core stand-in `stubs/bagd.py` on a free loopback port for a test. The stand-in writes its
 * token to `$XDG_CONFIG_HOME/bag/ui-token` (surefire points XDG_CONFIG_HOME under target/).
 */
class CoreStub : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    private val root = File(System.getProperty("bag.root") ?: System.getProperty("user.dir"))
    /** What the stand-in printed, e.g. its "mail". */
    private val printed = java.util.concurrent.CopyOnWriteArrayList<String>()
    private var process: Process = start()

    /** An endpoint pointing at this stand-in, as Main builds it from BAG_API. */
    fun endpoint() = DesktopCoreEndpoint("127.0.0.1:$port")

    /** Stops and starts the stand-in on the same port: its state is fresh and its token new. */
    fun restart() {
        close()
        process = start()
    }

    private fun start(): Process {
        val p = ProcessBuilder("python3", File(root, "stubs/bagd.py").path, "--port", "$port")
            .directory(root).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        // The stand-in prints its "listening" line once the port accepts connections and the token
        // file is written; the rest of its output (e.g. mail codes) goes to the test log.
        while (true) {
            val line = out.readLine() ?: error("stubs/bagd.py exited with ${p.waitFor()}")
            println(line)
            if ("listening on" in line) break
        }
        thread(isDaemon = true) { out.forEachLine { println(it); printed += it } }
        return p
    }

    /** Sets part of the stand-in's state through its test-only control path (`POST /stub/state`). */
    fun state(json: String) {
        val token = File(System.getenv("XDG_CONFIG_HOME"), "bag/ui-token").readText().trim()
        val c = java.net.URI("http://127.0.0.1:$port/stub/state").toURL().openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Bag-Token", token)
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        check(c.responseCode == 200) { "stub state: ${c.responseCode}" }
    }

    /** The last login code the stand-in "mailed" to [email], or null. */
    fun mailCode(email: String): String? =
        printed.lastOrNull { it.startsWith("mail code for $email: ") }?.substringAfterLast(' ')

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
