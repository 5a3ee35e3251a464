/*
 * Renders an editor for the LAN proxy settings: on entry it reads them once from the tunnel API
 * into local Compose state, and Save writes the edited values back as a SettingsUpdate. Until that
 * first read succeeds, `loaded` stays null, which disables Save and keeps LeaveGuard silent.
 * `toggle` fills in missing credentials when the proxy is switched on. `randomPass` supplies the
 * generated password.
 */
package pro.zenridor.bag.presentation.lanproxy

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.LeaveGuard
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Настройка прокси для других устройств в локальной сети: SOCKS5 и HTTP на одном порту
 * с обязательными логином и паролем.
 */
@Composable
fun LanProxyScreen(tunnel: ApiTunnelController, onSaved: () -> Unit) {
    // Snapshot of the settings as last read from the server. The leave guard compares the edits
    // against it, and the Save button stays disabled while it is null.
    var loaded by remember { mutableStateOf<LanProxy?>(null) }
    var enabled by remember { mutableStateOf(false) }
    // Shown before the load finishes and replaced by the server's port on success. The same number
    // is the fallback when the field cannot be parsed at save time.
    var portStr by remember { mutableStateOf("10809") }
    var lanUser by remember { mutableStateOf("") }
    var lanPass by remember { mutableStateOf("") }
    // Set only once, in the load effect, from the tunnel status at that moment. Later status
    // changes do not refresh it.
    var lanAddr by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Keyed on Unit, so it runs once each time the screen enters composition. On failure the
    // fields keep their defaults and `loaded` stays null, so only the error notice changes.
    LaunchedEffect(Unit) {
        runCatching {
            val st = tunnel.api.settings()
            st.lanProxy
        }.onSuccess {
            loaded = it
            enabled = it.enabled
            portStr = it.port.toString()
            lanUser = it.user
            lanPass = it.pass
            // A null status or null address gives an empty string, which makes the card show the
            // placeholder text plus the port.
            lanAddr = tunnel.status.value?.lanAddr ?: ""
        }.onFailure { error = humanError(it.message) }
    }

    // Сразу выдаём учётку — иначе при включении она пустая и её надо вводить
    // руками.
    fun toggle(on: Boolean) {
        enabled = on
        // `nextInt(9000)` yields 0..8999, so logins range from bag1000 to bag9999. A login of only
        // spaces counts as blank and is replaced, while a password of only spaces is kept, because
        // it is checked with `isEmpty`. Switching off never clears either value.
        if (on && lanUser.isBlank()) lanUser = "bag${1000 + Random.nextInt(9000)}"
        if (on && lanPass.isEmpty()) lanPass = randomPass()
    }

    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // Copied into a local `val` so the null check below smart-casts; a delegated state
        // property cannot be smart-cast. Port and login are compared trimmed, as Save sends them,
        // and the password is compared raw. So a port typed as " 8080" against a stored 8080 does
        // not count as a change.
        val curRead = loaded
        // предупреждение о несохранённых изменениях при уходе с экрана
        LeaveGuard(
            curRead != null && (
                enabled != curRead.enabled ||
                    portStr.trim() != curRead.port.toString() ||
                    lanUser.trim() != curRead.user ||
                    lanPass != curRead.pass
                ),
        )
        Text(
            tr("Телевизор, приставка или второй компьютер в той же сети пускают трафик через ваш туннель. " +
                "Логин и пароль обязательны."),
            Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp),
            style = BagTypography.hint,
        )
        BagGroup(tr("ПРОКСИ"), items = listOf({
            BagRow(tr("Включить прокси"),
                if (enabled) trf("порт {port} · поднимется с туннелем", "port" to portStr)
                else tr("SOCKS5 и HTTP на одном порту"),
                control = { BagSwitch(enabled) { toggle(it) } }, click = toggleOf(enabled) { toggle(it) })
        }, {
            // The port field drops every non-digit character as it is typed. At save, only an
            // empty field or a number beyond the Int range makes `toIntOrNull` fail, and such a
            // port is sent as 10809.
            Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 14.dp)) {
                // в поле порта остаются только цифры
                BagField(portStr, { portStr = it.filter { c -> c.isDigit() } },
                    Modifier.fillMaxWidth(), tr("Порт"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.height(12.dp))
                BagField(lanUser, { lanUser = it },
                    Modifier.fillMaxWidth(), tr("Логин"))
                Spacer(Modifier.height(12.dp))
                BagField(lanPass, { lanPass = it },
                    Modifier.fillMaxWidth(), tr("Пароль"))
            }
        }))

        // Данные для ввода на внешнем устройстве.
        if (enabled) {
            Spacer(Modifier.height(16.dp))
            BagCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Text(tr("Ввести на устройстве"), style = BagTypography.label)
                    Spacer(Modifier.height(8.dp))
                    // A non-empty `lanAddr` is shown exactly as it stands. Only the placeholder
                    // text gets ":" and the current port appended.
                    val addrLine = lanAddr.ifEmpty { tr("адрес этого компьютера") + ":$portStr" }
                    val creds = "$lanUser  ·  $lanPass"
                    Row(verticalAlignment = Alignment.Top) {
                        SelectionContainer(Modifier.weight(1f)) {
                            Text(addrLine, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace)
                        }
                        // Copies address, login and password as three newline-separated lines,
                        // while the screen shows login and password on one line.
                        BagIconButton(BagIcons.Copy,
                            { clipboard.setText(AnnotatedString("$addrLine\n$lanUser\n$lanPass")) },
                            tint = BagColors.hint, size = 18.dp)
                    }
                    SelectionContainer {
                        Text(creds, color = BagColors.hint, fontSize = 14.sp,
                            fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }

        // Holds the message from the last failed load or save. Save clears it before each attempt.
        error?.let { Spacer(Modifier.height(12.dp)); BagNotice(it, BagColors.danger, BagIcons.XCircle) }

        Spacer(Modifier.height(16.dp))
        // Save is clickable only after a successful load, and `busy` shows the loading state while
        // the request runs.
        BagButton(tr("Сохранить"), {
            scope.launch {
                busy = true
                error = null
                val r = runCatching {
                    // The login is trimmed but the password is sent exactly as typed. An empty
                    // port field becomes 10809.
                    val lp = LanProxy(
                        enabled = enabled,
                        port = portStr.trim().toIntOrNull() ?: 10809,
                        user = lanUser.trim(), pass = lanPass,
                    )
                    tunnel.api.updateSettings(SettingsUpdate(lanProxy = lp))
                }
                r.onFailure { error = humanError(it.message) }
                // `onSaved` fires only when `updateSettings` returned without throwing. `busy` is
                // reset on both paths, so a failure leaves the form editable with the error shown.
                if (r.isSuccess) onSaved()
                busy = false
            }
        }, enabled = loaded != null, loading = busy)
        Spacer(Modifier.height(10.dp))
        Text(
            tr("На устройстве в настройках Wi-Fi выберите прокси «вручную» и введите адрес, " +
                "порт, логин и пароль. Работает, пока туннель включён."),
            style = BagTypography.hint,
        )
    }
}

/**
 * Builds 10 characters, each drawn independently from a 31-symbol alphabet that omits i, l, o, 0
 * and 1, through a Kotlin Random backed by SecureRandom. That gives 31^10 possible passwords.
 */
private fun randomPass(): String {
    val chars = "abcdefghjkmnpqrstuvwxyz23456789"
    val rnd = SecureRandom().asKotlinRandom()
    return (1..10).map { chars.random(rnd) }.joinToString("")
}
