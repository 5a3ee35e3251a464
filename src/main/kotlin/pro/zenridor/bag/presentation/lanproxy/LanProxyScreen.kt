/*
 * A Compose screen that loads the LAN proxy settings from the tunnel API once, lets the user edit
 * the on/off flag, port, login and password in local state, and sends them back as a settings
 * update. The loaded value is kept as a baseline. It decides whether leaving the screen counts as
 * discarding changes, and it gates the Save button. Switching the proxy on fills in a blank login
 * or an empty password with generated values. While the proxy is on, a card shows the address and
 * credentials to enter on another device, with a copy button.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom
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

/** Прокси для устройств в той же сети; порт по умолчанию 10809. */
@Composable
fun LanProxyScreen(tunnel: ApiTunnelController, onSaved: () -> Unit) {
    // Stays null until the first load succeeds; while it is null, LeaveGuard receives false and
    // Save stays disabled.
    val snapshot = remember { mutableStateOf<LanProxy?>(null) }
    val enabled = remember { mutableStateOf(false) }
    // The port is held as text so the field can be empty mid-edit; 10809 shows until the loaded
    // value replaces it.
    val port = remember { mutableStateOf("10809") }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    // Read once from the tunnel status during the load, so a later change of lanAddr is not picked
    // up here; it is empty when the status is null.
    val addr = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Keyed on Unit, so this runs once each time the screen enters composition; on failure only
    // the error is set and snapshot stays null, which keeps Save disabled.
    LaunchedEffect(Unit) {
        runCatching {
            val s = tunnel.api.settings().lanProxy
            snapshot.value = s; enabled.value = s.enabled; port.value = s.port.toString()
            user.value = s.user; pass.value = s.pass
            addr.value = tunnel.status.value?.lanAddr.orEmpty()
        }.onFailure { error.value = humanError(it.message) }
    }

    Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
        .verticalScroll(rememberScrollState())) {

        // Port and login are compared trimmed and the password exactly, mirroring how Save builds
        // LanProxy; for example, port text " 10809 " against a stored 10809 does not count as a
        // change.
        LeaveGuard(snapshot.value?.let {
            enabled.value != it.enabled || port.value.trim() != it.port.toString() ||
                user.value.trim() != it.user || pass.value != it.pass }?: false)

        Text(tr("Телевизор, приставка или второй компьютер в той же сети пускают трафик через ваш туннель. Логин и пароль обязательны."),
            style = BagTypography.hint,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp))

        BagGroup(tr("ПРОКСИ"), rows = listOf(
            {
                // The switch and the row toggle carry the same handler, so any change to the
                // auto-fill rules must be made in both; turning the proxy off keeps the entered
                // values.
                BagRow(tr("Включить прокси"),
                    if (enabled.value) trf("порт {port} · поднимется с туннелем", "port" to port.value)
                    else tr("SOCKS5 и HTTP на одном порту"),
                    trailing = {
                        BagSwitch(enabled.value, onCheckedChange = { v ->
                            enabled.value = v
                            if (v && user.value.isBlank()) user.value = "bag" + (1000 + Random.nextInt(9000))
                            if (v && pass.value.isEmpty()) pass.value = randomPass()
                        })
                    },
                    toggle = toggleOf(enabled.value) { v ->
                        enabled.value = v
                        // nextInt(9000) yields 0..8999, so generated logins run from bag1000 to
                        // bag9999; a whitespace-only login is replaced, but a whitespace-only
                        // password is kept because it is not empty.
                        if (v && user.value.isBlank()) user.value = "bag" + (1000 + Random.nextInt(9000))
                        if (v && pass.value.isEmpty()) pass.value = randomPass()
                    })
            },
            {
                Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 14.dp)) {
                    // Only digits are accepted and no range is checked here; on save an empty or
                    // too-long digit string fails toIntOrNull and becomes 10809.
                    BagField(port.value, { port.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(),
                        tr("Порт"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Spacer(Modifier.height(12.dp))
                    BagField(user.value, { user.value = it }, Modifier.fillMaxWidth(), tr("Логин"))
                    Spacer(Modifier.height(12.dp))
                    BagField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(), tr("Пароль"))
                }
            },
        ))

        if (enabled.value) {
            Spacer(Modifier.height(16.dp))
            BagCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Text(tr("Ввести на устройстве"), style = BagTypography.label)
                    Spacer(Modifier.height(8.dp))
                    // A non-empty addr is shown exactly as stored with no port appended; only the
                    // placeholder gets ":" and the port.
                    val line = addr.value.ifEmpty { tr("адрес этого компьютера") + ":" + port.value }
                    val authLine = user.value + "  ·  " + pass.value
                    Row {
                        SelectionContainer(Modifier.weight(1f)) {
                            Text(line, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, fontSize = 15.sp)
                        }
                        // Copies three lines: the address line, then the login and password
                        // untrimmed as typed.
                        BagIconButton(BagIcons.Copy, {
                            clipboard.setText(AnnotatedString("$line\n${user.value}\n${pass.value}")) },
                            18.dp, BagColors.hint)
                    }
                    SelectionContainer {
                        Text(authLine, color = BagColors.hint, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }

        // Holds either a load or a save failure, and is cleared at the start of each save.
        error.value?.let {
            Spacer(Modifier.height(12.dp))
            BagNotice(it, BagColors.danger, BagIcons.XCircle)
        }

        Spacer(Modifier.height(16.dp))
        // On success, onSaved is called and the snapshot is not refreshed; busy is reset after
        // both success and failure.
        BagButton(tr("Сохранить"), onClick = {
            scope.launch {
                busy.value = true; error.value = null
                runCatching { tunnel.api.updateSettings(SettingsUpdate(lanProxy = LanProxy(
                    enabled = enabled.value, port = port.value.trim().toIntOrNull() ?: 10809,
                    user = user.value.trim(), pass = pass.value))) }
                    .onSuccess { onSaved() }.onFailure { error.value = humanError(it.message) }
                busy.value = false
            }
        }, enabled = snapshot.value != null, loading = busy.value)

        Spacer(Modifier.height(10.dp))
        Text(tr("На устройстве в настройках Wi-Fi выберите прокси «вручную» и введите адрес, порт, логин и пароль. Работает, пока туннель включён."),
            style = BagTypography.hint)
    }
}

/**
 * Builds a 10-character password from a 31-character alphabet that omits i, l, o, 0 and 1, with
 * each character drawn from a new SecureRandom, giving 31^10 possible values.
 */
private fun randomPass(): String {
    val abc = "abcdefghjkmnpqrstuvwxyz23456789"
    val rnd = SecureRandom().asKotlinRandom()
    return (1..10).map { abc.random(rnd) }.joinToString("")
}
