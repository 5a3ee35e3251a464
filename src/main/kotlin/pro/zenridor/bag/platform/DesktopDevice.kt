package pro.zenridor.bag.platform

/** Десктопная реализация [DevicePermissions]: выбор текстового файла, проверка
 *  корня НУЦ в системных хранилищах доверия и сохранение трассы падения UI. */
object DesktopDevice : DevicePermissions {
    override val canPickFile get() = true

    override suspend fun pickTextFile(): String? =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // AWT-диалог выбора файла.
            val d = java.awt.FileDialog(null as java.awt.Frame?, "BAG", java.awt.FileDialog.LOAD)
            d.isVisible = true
            // FileDialog blocks here until the user closes it; a cancelled dialog leaves file
            // null, so the picker returns null.
            val name = d.file ?: return@withContext null
            // Читаем не больше 1 МиБ; ошибка чтения даёт null.
            runCatching {
                // A file longer than 1 MiB is cut at that limit, and decodeToString may then meet
                // a split UTF-8 sequence at the end.
                java.io.File(d.directory, name).inputStream().use { it.readNBytes(1_048_576) }.decodeToString()
            }.getOrNull()
        }

    /** Системные bundle-файлы корневых сертификатов, проверяются по порядку. */
    private val bundles = listOf(
        "/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem",
        "/etc/pki/tls/certs/ca-bundle.crt",
        "/etc/ssl/certs/ca-certificates.crt",
        "/etc/ssl/cert.pem",
    )

    /** Признаки корня НУЦ в именах субъекта и издателя (в нижнем регистре). */
    private val markers = listOf("russian trusted", "ministry of digital development", "минцифры")

    /** Стоит ли корень НУЦ в первом читаемом системном bundle-файле.
     *  Файл разбирается на JVM, без внешних утилит. */
    override suspend fun stateCaInstalled(): Boolean =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val cf = java.security.cert.CertificateFactory.getInstance("X.509")
            for (path in bundles) {
                val f = java.io.File(path)
                if (!f.canRead()) continue
                // Нечитаемый или битый файл пропускаем и берём следующий.
                val certs = runCatching {
                    java.io.FileInputStream(f).use { cf.generateCertificates(it) }
                }.getOrNull() ?: continue
                // Only the first bundle that reads and parses is examined; if it lacks the root,
                // later bundles are never checked.
                return@withContext certs
                    .filterIsInstance<java.security.cert.X509Certificate>()
                    .any { c ->
                        val names = "${c.subjectX500Principal.name} ${c.issuerX500Principal.name}".lowercase()
                        markers.any { names.contains(it) }
                    }
            }
            // False covers both cases: no readable bundle at all, or a parsed bundle with no
            // matching certificate.
            false
        }

    private val crashFile: java.io.File by lazy {
        // Built once on first use; mkdirs failure is not checked, so writes may fail later inside
        // runCatching.
        val home = System.getProperty("user.home")
        // На macOS — Application Support, иначе каталог состояния XDG.
        val dir = if ((System.getProperty("os.name") ?: "").lowercase().contains("mac"))
            java.io.File(home, "Library/Application Support/BAG")
        else java.io.File(System.getenv("XDG_STATE_HOME") ?: "$home/.local/state", "bag")
        dir.mkdirs()
        java.io.File(dir, "ui-crash.txt")
    }

    /** Ставит перехватчик падений потоков: пишет трассу в файл и передаёт
     *  исключение прежнему обработчику. */
    fun installCrashHandler() {
        // The previous handler is captured before replacement so the default behaviour still runs
        // after the trace is saved.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                // The trace is capped at 65536 characters, and each crash overwrites the file
                // rather than appending.
                crashFile.writeText("Поток ${t.name}\n${e.stackTraceToString().take(65536)}")
            }
            prev?.uncaughtException(t, e)
        }
    }

    override fun uiCrash(): String? = runCatching {
        // A blank file counts as no crash, which is how clearUiCrash marks it handled.
        crashFile.readText().takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * The file is emptied, not deleted, so the path stays valid for the next write.
     */
    override fun clearUiCrash() { runCatching { crashFile.writeText("") } }
}
