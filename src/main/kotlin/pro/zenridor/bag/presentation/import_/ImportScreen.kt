/*
 * Parses pasted WireGuard or AmneziaWG .conf text with line-anchored regexes and builds the import
 * screen around that parsing. On every recomposition, suggestName and describeConf run on the
 * current text to feed the name placeholder and the format preview. Pressing Add runs validateConf
 * first; only a config that passes reaches tunnel.api.importProfile, after which the fields clear,
 * a success notice appears and loadOwn refreshes the list. The UI and coroutines launched from
 * rememberCoroutineScope share the screen state through remembered MutableState values. Deleting a
 * connection takes two steps: the trash icon only fills `removing`, and removeServer runs once the
 * user confirms.
 */
package pro.zenridor.bag.presentation.import_

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.domain.protocolLabel
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.presentation.LeaveGuard
import pro.zenridor.bag.tunnel.ApiTunnelController

// MARK: - парсинг конфигов
// Лёгкий разбор .conf ("Ключ = значение") ради подсказки имени,
// предпросмотра формата и быстрой проверки структуры.

private val awgKeys = listOf("Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4")

/** Первое значение ключа `k` (регистр не важен), либо null */
private fun key(conf: String, k: String): String? {
    // MULTILINE makes ^ and $ match at each line, so the key must begin its own line after
    // optional spaces or tabs. IGNORE_CASE lets "endpoint" count too. The key is escaped so it
    // matches literally. The search covers the whole text, not one section, and only the first hit
    // is used. For example, "  Endpoint = host:443  " yields "host:443". "PrivateKey =" with
    // nothing after it yields "" rather than null.
    val s = "^[ \\t]*" + Regex.escape(k) + "[ \\t]*=[ \\t]*(.*)$"
    return Regex(s, setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
        .find(conf)
        ?.groupValues?.get(1)?.trim()
}

/** Есть ли секция вида [name] */
private fun hasSection(conf: String, n: String): Boolean {
    // The header must stand alone on its line, with only whitespace around it. Because of
    // IGNORE_CASE, "[interface]" also counts.
    val s = "^\\s*\\[" + Regex.escape(n) + "\\]\\s*$"
    return Regex(s, setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)).containsMatchIn(conf)
}

/** Имя для предпросмотра: `# Name = x` либо хост из Endpoint */
fun suggestName(conf: String): String {
    // The first comment line of the form "# Name = x" or "# Name: x" wins over the Endpoint
    // fallback. Each line is trimmed at the end so the captured name carries no trailing
    // whitespace.
    for (line in conf.lines().map { it.trimEnd() }) {
        val m = Regex("^\\s*#\\s*Name\\s*[:=]\\s*(.+)$", RegexOption.IGNORE_CASE).find(line)
        if (m != null) return m.groupValues[1].trim()
    }
    // Without an Endpoint the result is "", which the screen treats as no suggestion and shows its
    // generic placeholder instead.
    val ep = key(conf, "Endpoint") ?: return ""
    // For a bracketed host, the text between the brackets is returned, so "[host]:443" gives
    // "host". If there is no closing bracket, the Endpoint comes back unchanged.
    if (ep.startsWith("[")) {
        val end = ep.indexOf(']')
        return if (end > 0) ep.substring(1, end) else ep
    }
    // lastIndexOf treats only the final colon as the port separator, so "host:443" gives "host".
    // If there is no colon, or it is the first character, the whole value is returned.
    val colon = ep.lastIndexOf(':')
    return if (colon > 0) ep.substring(0, colon) else ep
}

/** Формат + endpoint для превью: «AmneziaWG · host:port» */
fun describeConf(conf: String): String {
    val ep = key(conf, "Endpoint")
    // An empty result hides the preview line on the screen, because it is only drawn when this
    // value is non-empty.
    if (ep.isNullOrEmpty()) return ""
    // If any single AmneziaWG-specific key is present, the config is labelled AmneziaWG. For
    // example, a config containing only "Jc = 4" plus the usual keys shows "AmneziaWG · host:443".
    val awg = awgKeys.any { key(conf, it) != null }
    return (if (awg) "AmneziaWG" else "WireGuard") + " · " + ep
}

/** Вернуть сообщение об ошибке для неразборчивого конфига, либо null */
fun validateConf(conf: String): String? {
    // The checks run in a fixed order, sections first and then each required key, and only the
    // first failure is reported. Each message is localized through tr.
    if (!hasSection(conf, "Interface") || !hasSection(conf, "Peer")) {
        return tr(
            "Это не похоже на конфиг WireGuard/AmneziaWG: " +
                "нужны секции [Interface] и [Peer]",
        )
    }
    // isNullOrEmpty rejects both a missing key and a key whose value is empty.
    if (key(conf, "PrivateKey").isNullOrEmpty()) return tr("В [Interface] нет PrivateKey")
    if (key(conf, "PublicKey").isNullOrEmpty()) return tr("В [Peer] нет PublicKey")
    if (key(conf, "Endpoint").isNullOrEmpty()) return tr("В [Peer] нет Endpoint, подключаться некуда")
    return null
}

// MARK: - экран импорта

/** Экран импорта: добавление .conf и список своих подключений (их можно удалить). */
@Composable
fun ImportScreen(tunnel: ApiTunnelController, onDone: () -> Unit = {}) {
    val text = remember { mutableStateOf("") }     // очищается после добавления
    // Holds the name shown in the success notice. Null hides the notice, and an empty string shows
    // the generic "added" text.
    val added = remember { mutableStateOf<String?>(null) }
    val removing = remember { mutableStateOf<BagServer?>(null) }
    BackStep(removing.value != null) { removing.value = null }   // назад сначала гасит подтверждение удаления
    val name = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    val own = remember { mutableStateOf<List<BagServer>>(emptyList()) } // только свои
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this runs once when the screen enters composition. A load failure lands in
    // error rather than crashing.
    LaunchedEffect(Unit) { loadOwn(tunnel, own, error) }

    // Both values are recomputed on every recomposition, so the placeholder and preview follow
    // each keystroke.
    val suggested = suggestName(text.value)
    val kind = describeConf(text.value)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            tr("Конфиг AmneziaWG или WireGuard (.conf). Участвует в автовыборе вместе с подпиской."),
            style = BagTypography.hint,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp),
        )
        // Guards leaving the screen only while unsaved config text is present.
        LeaveGuard(text.value.isNotBlank())

        // статус после добавления
        added.value?.let { a ->
            BagNotice(
                if (a.isEmpty()) tr("Подключение добавлено") else trf("Добавлено: {name}", "name" to a),
                BagColors.teal, BagIcons.CheckCircle, tr("Готово"), onDone,
            )
            Spacer(Modifier.height(12.dp))
        }

        BagGroup(
            tr("ДОБАВИТЬ"),
            rows = listOf(@Composable {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    BagField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "[Interface]\nPrivateKey = …\nAddress = …\n\n[Peer]\nPublicKey = …\nEndpoint = …",
                        autocorrect = false,
                        minLines = 6,
                        maxLines = 12,
                        textStyle = TextStyle(
                            color = BagColors.text,
                            fontSize = 12.5.sp,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                    // The format preview appears only when describeConf found an Endpoint.
                    if (kind.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(kind, color = BagColors.brand, fontSize = 12.5.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    // When the name field is empty, its placeholder shows the derived name, so the
                    // user can see what would be used.
                    BagField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = tr("Название (необязательно)"),
                        placeholder = if (suggested.isEmpty())
                            tr("возьмётся из конфига")
                        else
                            suggested,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The button stays disabled for blank text and shows progress while busy is
                    // true.
                    BagButton(
                        tr("Добавить"),
                        enabled = text.value.isNotBlank(),
                        busy = busy.value,
                        action = {
                            scope.launch {
                                // Validation happens before busy is set, so an invalid config only
                                // shows its message and returns without starting the import.
                                val problem = validateConf(text.value)
                                if (problem != null) {
                                    error.value = problem
                                    return@launch
                                }
                                busy.value = true
                                error.value = null
                                try {
                                    // n falls back to the suggested name for the success notice.
                                    // importProfile itself receives the trimmed typed name, which
                                    // may be empty.
                                    val n = name.value.trim().ifEmpty { suggested }
                                    tunnel.api.importProfile(name.value.trim(), text.value)
                                    // Clearing happens only after importProfile returns without
                                    // throwing. On failure the pasted text stays so the user can
                                    // correct it.
                                    text.value = ""
                                    name.value = ""
                                    added.value = n
                                    // The refresh shares the error state, so a failed reload can
                                    // show an error just after a successful import.
                                    loadOwn(tunnel, own, error)
                                } catch (e: Throwable) {
                                    // Any Throwable is turned into a readable message through
                                    // humanError and shown under the form.
                                    error.value = humanError(e.message)
                                } finally {
                                    // finally resets busy on both success and failure, which
                                    // re-enables the button.
                                    busy.value = false
                                }
                            }
                        },
                    )
                }
            }),
        )

        error.value?.let {
            Spacer(Modifier.height(12.dp))
            BagNotice(it, BagColors.danger, BagIcons.XCircle)
        }
        Spacer(Modifier.height(16.dp))

        // Подтверждение удаления
        val doomed = removing.value
        // Capturing the value in a local val lets the action remove exactly the confirmed server,
        // even though removing is cleared before the coroutine runs.
        if (doomed != null) {
            BagNotice(
                trf(
                    "Удалить «{name}»? Вернуть можно, только добавив конфиг заново.",
                    "name" to doomed.label,
                ),
                BagColors.warn, BagIcons.Warning,
                actionTitle = tr("Удалить"),
                action = {
                    removing.value = null
                    scope.launch {
                        // A failed removal shows its error; the list is reloaded either way.
                        removeServer(tunnel, doomed, error, own)
                    }
                },
            )
            // Cancel only clears the pending confirmation; nothing is removed.
            BagTextButton(tr("Отмена"), { removing.value = null })
            Spacer(Modifier.height(8.dp))
        }

        // Свои подключения (с иконкой удаления).
        BagGroup(
            tr("МОИ ПОДКЛЮЧЕНИЯ"),
            rows = if (own.value.isEmpty()) {
                // An empty list still gets one informational row, so the group never renders
                // without rows.
                listOf(@Composable {
                    BagRow(
                        title = tr("Пока нет. Добавьте .conf — он вольётся в автовыбор."),
                        icon = BagIcons.Info,
                    )
                })
            } else {
                // Each trash button only marks its server as pending; deletion waits for the
                // confirmation above.
                own.value.map { s ->
                    @Composable {
                        BagRow(
                            title = s.label,
                            detail = protocolLabel(s),
                            leading = { BagIcon(BagIcons.Server) },
                            accessory = {
                                BagIconButton(
                                    BagIcons.Trash,
                                    tint = BagColors.hint,
                                    diameter = 18.dp,
                                    action = { removing.value = s },
                                )
                            },
                        )
                    }
                }
            },
        )
    }
}

/** Loads the list and keeps the user's own connections. */
internal suspend fun loadOwn(tunnel: ApiTunnelController, own: MutableState<List<BagServer>>, error: MutableState<String?>) {
    try {
        // Refreshes tunnel.servers first, so the filter below reads the updated list.
        tunnel.getServers(false)
        // Only servers flagged own are kept; the rest of the list is not shown here.
        own.value = tunnel.servers.value.filter { it.own }
    } catch (e: Throwable) {
        // On failure the previous list stays in place and only the error message changes.
        error.value = humanError(e.message)
    }
}
