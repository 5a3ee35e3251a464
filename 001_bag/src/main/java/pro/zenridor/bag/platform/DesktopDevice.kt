package pro.zenridor.bag.platform

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop JVM (linux/macOS). Only the file picker, the crash trace and
 * RUSSIAN_TRUSTED presence detection in the system CA store are desktop
 * specific; everything else uses the interface defaults.
 */
object DesktopDevice : DevicePermissions {
    override val canPickFile: Boolean = true
    override suspend fun pickTextFile(): String? = withContext(Dispatchers.IO) {
        val d = FileDialog(null as Frame?, "BAG", FileDialog.LOAD)
        d.isVisible = true
        // A null file means the dialog was cancelled.
        val name = d.file ?: return@withContext null
        runCatching {
            // Reads at most 1 MiB (1,048,576 bytes), so a larger file is silently truncated; any
            // read failure yields null.
            File(d.directory, name).inputStream().use { it.readNBytes(1_048_576) }.decodeToString()
        }.getOrNull()
    }

    /**
     * Last unhandled crash, written by the default exception handler into
     * the per-user state directory.
     */
    private val crashFile: File by lazy {
        val home = System.getProperty("user.home")
        // A missing os.name counts as non-macOS.
        val dir = if ("mac" in (System.getProperty("os.name") ?: "").lowercase())
            File(home, "Library/Application Support/BAG")
        else File(System.getenv("XDG_STATE_HOME") ?: "$home/.local/state", "bag")
        dir.mkdirs()
        File(dir, "ui-crash.txt")
    }

    fun installCrashHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                // Overwrites any earlier crash and keeps only the first 64 KiB characters of the
                // trace; a write failure must not disturb the handler.
                crashFile.writeText("Поток ${t.name}\n${e.stackTraceToString().take(64 * 1024)}")
            }
            // Chains to the previous handler so its behaviour still runs after the trace is saved.
            prev?.uncaughtException(t, e)
        }
    }

    override fun uiCrash(): String? =
        runCatching { crashFile.readText().ifBlank { null } }.getOrNull()

    override fun clearUiCrash() {
        // Emptying instead of deleting is enough because uiCrash treats blank content as no crash.
        runCatching { crashFile.writeText("") }
    }

    override suspend fun stateCaInstalled(): Boolean = withContext(Dispatchers.IO) {
        val cf = CertificateFactory.getInstance("X.509")
        for (path in bundles) {
            val f = File(path)
            if (!f.canRead()) continue
            // An unparseable bundle is skipped like an unreadable one.
            val certs = runCatching {
                f.inputStream().use { cf.generateCertificates(it) }
            }.getOrNull() ?: continue
            // The result of the first readable, parseable bundle is final: later bundles are never
            // checked, even when this one has no match.
            return@withContext certs.filterIsInstance<X509Certificate>().any { c ->
                val names = "${c.subjectX500Principal.name} ${c.issuerX500Principal.name}"
                    .lowercase()
                markers.any { it in names }
            }
        }
        false
    }

    /** System CA bundle locations; the first readable one is checked. */
    private val bundles = listOf(
        "/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem",
        "/etc/pki/tls/certs/ca-bundle.crt",
        "/etc/ssl/certs/ca-certificates.crt",
        "/etc/ssl/cert.pem",
    )

    /** Lowercased substrings of the subject or issuer identifying the RUSSIAN_TRUSTED root. */
    private val markers = listOf(
        "russian trusted",
        "ministry of digital development",
        "минцифры",
    )
}
