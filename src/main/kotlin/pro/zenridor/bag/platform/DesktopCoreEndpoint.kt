package pro.zenridor.bag.platform

import java.io.File
import java.util.concurrent.TimeUnit
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.CoreEndpoint

/** Desktop core endpoint. The service API listens on 127.0.0.1:8777 by
 *  default; the UI token is read from the file the service writes,
 *  at a platform-specific location. */
class DesktopCoreEndpoint(
    private val listen: String = "127.0.0.1:8777",
) : CoreEndpoint {

    override suspend fun address(): String = listen

    /**
     * An empty string means no token is cached; token() then reads the file again, and
     * invalidateToken() resets to this state so a rotated token is picked up.
     */
    @Volatile private var cached: String = ""

    override suspend fun invalidateToken() { cached = "" }

    override suspend fun token(): String {
        // Two callers may both find the cache empty and both read the file; each stores the same
        // value, so the race only costs a second read.
        if (cached.isNotEmpty()) return cached
        val home = System.getenv("HOME").orEmpty()
        val value = when {
            isMac() -> macToken(home)
            isWindows() -> windowsToken()
            else -> linuxToken(home)
        }
        cached = value
        return value
    }

    private fun isMac(): Boolean =
        (System.getProperty("os.name").orEmpty()).lowercase().contains("mac")

    private fun isWindows(): Boolean =
        (System.getProperty("os.name").orEmpty()).lowercase().contains("windows")

    /** Linux: system token in /etc/bag, then a read via `sg bag`,
     *  then the user's XDG config directory. */
    private fun linuxToken(home: String): String {
        val xdg = System.getenv("XDG_CONFIG_HOME") ?: "$home/.config"
        val system = "/etc/bag/ui-token"
        // Order matters: a readable system token wins, the group read is tried only when the
        // direct read fails, and the per-user XDG token comes last.
        readDirect(system)?.let { return it }
        readViaGroup(system)?.let { return it }
        readDirect("$xdg/bag/ui-token")?.let { return it }
        throw IllegalStateException("Токен службы не найден. Служба запущена " +
            "(systemctl status bagd)? Если запущена — доступ к ней есть у того, " +
            "кто ставил BAG; добавить себя: sudo usermod -aG bag \$USER и войти заново.")
    }

    /** Windows: token in ProgramData\BAG\ui-token. If the file exists but
     *  can't be read, BAG was installed by another user. */
    private fun windowsToken(): String {
        val programData = System.getenv("ProgramData") ?: "C:\\ProgramData"
        val system = "$programData\\BAG\\ui-token"
        readDirect(system)?.let { return it }
        // The file is checked only after a failed read, so "exists" here means it is present but
        // unreadable or empty, which selects the other-user message.
        val serviceExists = File(system).exists()
        throw IllegalStateException(
            if (serviceExists) tr("BAG на этом компьютере установил другой пользователь " +
                "— подключаться может только он. Чтобы пользоваться самим, установите BAG " +
                "из своей учётной записи.")
            else tr("Служба BAG на этом компьютере не запущена. Окно подключится само, " +
                "как только она заработает.")
        )
    }

    /** macOS: system token in /Library/Application Support/BAG/ui-token,
     *  then the same path under the user's home. If the system file exists
     *  but can't be read, only an administrator may connect. */
    private fun macToken(home: String): String {
        val system = "/Library/Application Support/BAG/ui-token"
        readDirect(system)?.let { return it }
        readDirect("$home/Library/Application Support/BAG/ui-token")?.let { return it }
        val serviceExists = File(system).exists()
        throw IllegalStateException(
            if (serviceExists) tr("Подключаться к BAG может только администратор этого Mac.")
            else tr("Служба BAG на этом Mac не запущена. Окно подключится само, " +
                "как только она заработает.")
        )
    }

    private fun readDirect(path: String): String? {
        val f = File(path)
        return runCatching {
            // Any failure, including a missing, unreadable or whitespace-only file, yields null so
            // the caller moves on to the next location.
            if (f.canRead()) f.readText().trim().ifEmpty { null } else null
        }.getOrNull()
    }

    /** Linux only: reads a file as group bag via `sg bag -c cat path`,
     *  waiting up to 3 seconds for the process to finish. */
    private fun readViaGroup(path: String): String? {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        if (!os.contains("linux")) return null
        return runCatching {
            val p = ProcessBuilder("sg", "bag", "-c", "cat $path")
                .redirectErrorStream(false).start()
            // stderr is not needed; only stdout is read.
            p.errorStream.close()
            // stdout is read to its end before waitFor, so the 3-second limit only bounds the wait
            // after the output stream closes; a process that keeps stdout open blocks here.
            val out = p.inputStream.bufferedReader().readText().trim()
            // A non-zero exit or empty output counts as no token, even if cat printed something.
            if (p.waitFor(3, TimeUnit.SECONDS) && p.exitValue() == 0 && out.isNotEmpty())
                out else null
        }.getOrNull()
    }
}
