package pro.zenridor.bag.presentation.own

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.delay
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagSpacing
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.splash.fadingVerticalScroll
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.presentation.home.OwnUi
import pro.zenridor.bag.presentation.home.ownStateText
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Экран «Свой сервер»: состояние выбранного своего сервера и данные его
 *  SOCKS5 (адрес/порт/логин/пароль) с копированием в буфер обмена. */
@Composable
fun OwnServerScreen(tunnel: ApiTunnelController, vm: HomeViewModel) {
    // Пока экран виден, раз в 5 с обновляем список своих серверов;
    // ошибки запроса пропускаем до следующей попытки.
    LaunchedEffect(Unit) {
        while (true) {
            awaitOnScreen()
            // A failed request leaves OwnUi.servers as it was, and the loop goes on to the next
            // delay.
            runCatching { tunnel.api.ownServers() }.onSuccess { OwnUi.servers = it }
            delay(5_000)
        }
    }

    // This lookup runs after the polling effect is registered, so the effect is already in place
    // when no server matches and the screen renders nothing.
    val server = OwnUi.servers.firstOrNull { it.nodeId == OwnUi.selected } ?: return
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf<String?>(null) }
    // The effect restarts only when copied changes. Copying a new label cancels the pending clear
    // and starts a fresh 1.5 s wait. Copying the same label again leaves the key unchanged, so the
    // earlier timer keeps running.
    LaunchedEffect(copied) { if (copied != null) { delay(1500); copied = null } }
    var showPass by remember { mutableStateOf(false) }
    // When busy is true, the connect and go-auto buttons below are disabled.
    val busy = vm.ui.collectAsState().value.busy

    // Only the label is stored for the notice, so copied values such as the password never show up
    // in it.
    fun copy(label: String, v: String) {
        clipboard.setText(AnnotatedString(v))
        copied = label
    }

    Column(
        Modifier
            .fillMaxSize()
            .fadingVerticalScroll()
            .padding(horizontal = BagSpacing.page, vertical = 8.dp)
    ) {
        // Для упавшего сервера — возврат на авто, для прочих (кроме подключённого
        // и недоступного) — подключение к нему.
        BagGroup(
            tr("СВОЙ СЕРВЕР"),
            rows = listOfNotNull<@Composable () -> Unit>(
                {
                    // The row shows no action for "connected" or "unavailable". A "down" server
                    // offers a switch to auto, and any other state string offers connectOwn with
                    // this nodeId.
                    BagRow(
                        title = server.name,
                        subtitle = ownStateText(server.state),
                        trailing = {
                            when (server.state) {
                                "connected" -> {}
                                "unavailable" -> {}
                                "down" -> BagTextButton(
                                    text = tr("Перейти на авто"),
                                    onClick = { vm.goAuto() },
                                    enabled = !busy,
                                )
                                else -> BagTextButton(
                                    text = tr("Подключиться"),
                                    onClick = { vm.connectOwn(server.nodeId) },
                                    enabled = !busy,
                                )
                            }
                        },
                    )
                },
                if (server.host.isNotEmpty()) {
                    {
                        // listOfNotNull drops the null branches, so a server with an empty host
                        // and no protocols shows a group with just the title row.
                        BagRow(
                            title = tr("Адрес"),
                            subtitle = server.host,
                            trailing = {
                                BagIconButton(BagIcons.Copy, onClick = { copy(tr("Адрес"), server.host) })
                            },
                        )
                    }
                } else null,
                if (server.protocols.isNotEmpty()) {
                    {
                        // Protocols are joined with a middle dot, so two entries appear as "first
                        // · second".
                        BagRow(title = tr("Протоколы"), subtitle = server.protocols.joinToString(" · "))
                    }
                } else null,
            ),
        )

        Spacer(Modifier.height(16.dp))

        // Holding socks in a local val lets the null check below smart-cast s for the rows that
        // follow.
        val s = server.socks
        if (s == null) {
            BagGroup(
                tr("SOCKS5"),
                rows = listOf<@Composable () -> Unit>(
                    {
                        BagRow(
                            title = tr("SOCKS5 недоступен"),
                            subtitle = tr("Данные прокси появятся, когда сервер их пришлёт"),
                        )
                    },
                ),
            )
        } else {
            BagGroup(
                tr("SOCKS5"),
                rows = listOfNotNull<@Composable () -> Unit>(
                    {
                        BagRow(
                            title = tr("Адрес"), subtitle = s.host,
                            trailing = { BagIconButton(BagIcons.Copy, onClick = { copy(tr("Адрес"), s.host) }) },
                        )
                    },
                    {
                        // The port is an Int, so it is turned into text both for display and for
                        // copying.
                        BagRow(
                            title = tr("Порт"), subtitle = s.port.toString(),
                            trailing = { BagIconButton(BagIcons.Copy, onClick = { copy(tr("Порт"), s.port.toString()) }) },
                        )
                    },
                    if (s.user.isNotEmpty()) {
                        {
                            // An empty login or password leaves out its row entirely instead of
                            // showing a blank value.
                            BagRow(
                                title = tr("Логин"), subtitle = s.user,
                                trailing = { BagIconButton(BagIcons.Copy, onClick = { copy(tr("Логин"), s.user) }) },
                            )
                        }
                    } else null,
                    if (s.password.isNotEmpty()) {
                        {
                            // The mask is always eight dots, whatever the password length. Tapping
                            // the row toggles showPass, and the copy button copies the real
                            // password even while it is hidden.
                            BagRow(
                                title = tr("Пароль"),
                                subtitle = if (showPass) s.password else "••••••••",
                                onClick = { showPass = !showPass },
                                trailing = { BagIconButton(BagIcons.Copy, onClick = { copy(tr("Пароль"), s.password) }) },
                            )
                        }
                    } else null,
                    {
                        // The trailing icon and a tap on the row both copy the same URL under the
                        // label "Всё".
                        BagRow(
                            title = tr("Скопировать всё"),
                            subtitle = tr("для браузера и программ без нашего приложения"),
                            trailing = { BagIconButton(BagIcons.Copy, onClick = { copy(tr("Всё"), socksURL(s.host, s.port, s.user, s.password)) }) },
                            onClick = { copy(tr("Всё"), socksURL(s.host, s.port, s.user, s.password)) },
                        )
                    },
                ),
            )
            // The hint only appears when a password row exists, and its wording follows the
            // current showPass state.
            if (s.password.isNotEmpty()) {
                Text(
                    text = if (showPass) tr("Нажмите на пароль, чтобы скрыть") else tr("Нажмите на пароль, чтобы показать"),
                    style = BagTypography.hint,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                )
            }
        }

        // The notice is shown as long as copied is non-null, which is at most about 1.5 s per
        // copy.
        copied?.let { label ->
            Spacer(Modifier.height(12.dp))
            BagNotice(text = tr("Скопировано") + ": " + label, tone = BagColors.brand, leadingIcon = BagIcons.CheckCircle)
        }
    }
}

fun socksURL(host: String, port: Int, user: String, pass: String): String {
    // Процентное кодирование: всё, кроме букв, цифр и "-._~", кодируется побайтно в UTF-8.
    fun enc(v: String): String = buildString {
        for (b in v.encodeToByteArray()) {
            // Masking with 0xFF maps the signed byte to 0..255. Bytes of 0x80 and above become
            // chars outside every allowed range, so they always take the encoded branch.
            val c = (b.toInt() and 0xFF).toChar()
            // Only ASCII letters and digits are appended as they are; non-ASCII letters are
            // percent-encoded.
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-._~") {
                append(c)
            } else {
                byteArrayOf(b).forEach {
                    append('%')
                    // Adding 256 forces three hex digits, and dropping the first one leaves
                    // exactly two. For instance, 0x07 gives 263, which is "107" and then "07",
                    // while 0xD0 gives 464, which is "1d0" and then "D0" after uppercasing.
                    append(((it.toInt() and 0xFF) + 256).toString(16).substring(1).uppercase(Locale.ROOT))
                }
            }
        }
    }
    // The password is only written after a non-empty user. With an empty user the whole userinfo
    // part, password included, is left out.
    val auth = if (user.isNotEmpty()) enc(user) + (if (pass.isNotEmpty()) ":" + enc(pass) else "") + "@" else ""
    // The host and port are inserted as they are, without encoding.
    return "socks5://$auth$host:$port"
}
