/*
 * Shows the currently selected own server, with its state, address and protocols, and below that
 * its SOCKS5 details, with a copy button for each value. A looping effect polls the server list
 * into OwnUi.servers every 5 s. Each recomposition picks the entry whose nodeId matches
 * OwnUi.selected. Copy actions share one `copied` state that drives a short-lived confirmation
 * notice. socksURL builds the single percent-encoded socks5 link used by the copy-all row.
 */
package pro.zenridor.bag.presentation.own

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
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
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.presentation.home.ownStateText
import pro.zenridor.bag.presentation.home.OwnUi
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * «СВОЙ СЕРВЕР» — состояние и протоколы; для сервера с socks — его данные.
 * Адрес/порт/логин/пароль — BagRow с copy-кнопкой; пароль скрыт, нажатие
 * на строку показывает/скрывает его. Кнопки — плоские BagTextButton.
 * Список своих серверов обновляется циклом раз в 5 с.
 */
@Composable
fun OwnServerScreen(tunnel: ApiTunnelController, vm: HomeViewModel) {
    // Опрос списка своих серверов раз в 5 с, пока экран виден.
    LaunchedEffect(Unit) {
        // Each pass waits in awaitOnScreen, then fetches, then sleeps 5000 ms. A failed fetch is
        // swallowed by runCatching and leaves OwnUi.servers as it was, so the next try comes one
        // period later.
        while (true) {
            awaitOnScreen()  // ждём, пока экран на виду
            runCatching { tunnel.api.ownServers() }.onSuccess { OwnUi.servers = it }
            delay(5000)
        }
    }
    // If no server matches the selection, the composable returns before drawing anything. The
    // polling effect above is already started, so it keeps running.
    val s = OwnUi.servers.firstOrNull { it.nodeId == OwnUi.selected } ?: run { return }
    val clip = LocalClipboardManager.current
    // Holds the label of the last copied field. The effect keyed on it restarts for each new value
    // and clears it after 1500 ms. Setting a value equal to the current one does not change the
    // key, so the timer is not restarted.
    var copied by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(copied) { if (copied != null) { delay(1500); copied = null } }
    // Shared by the password row and the hint text below it, so both flip together.
    var showPass by remember { mutableStateOf(false) }
    val ui by vm.ui.collectAsState()
    // While busy, the connect and go-auto buttons are disabled, which prevents a second request
    // from being started.
    val busy = ui.busy

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = BagSpacing.page, vertical = 8.dp),
    ) {
        // Состояние и протоколы
        BagGroup(tr("СВОЙ СЕРВЕР"), items = listOfNotNull<(@Composable () -> Unit)>({
            // The state row is always present. The address and protocol rows are dropped by
            // listOfNotNull when their values are empty.
            BagRow(
                s.name, ownStateText(s.state),
                trailing = {
                    when (s.state) {
                        "unavailable", "connected" -> {}
                        "down" -> BagTextButton(tr("Перейти на авто"), { vm.goAuto() }, enabled = !busy)
                        else -> BagTextButton(tr("Подключиться"), { vm.connectOwn(s.nodeId) }, enabled = !busy)
                    }
                },
            )
        }, s.host.takeIf { it.isNotEmpty() }?.let { host ->
            {
                BagRow(
                    tr("Адрес"), host,
                    trailing = {
                        BagIconButton(BagIcons.Copy, {
                            clip.setText(AnnotatedString(host)); copied = tr("Адрес")
                        })
                    },
                )
            }
        }, s.protocols.takeIf { it.isNotEmpty() }?.let { ps ->
            {
                // For example, ["a", "b"] is shown as "a · b".
                BagRow(tr("Протоколы"), ps.joinToString(" · "))
            }
        }))

        Spacer(Modifier.height(16.dp))

        // SOCKS5 нет — секцию не прячем
        val cs = s.socks
        // With no socks data the group still appears, holding a single row that says it is not
        // configured.
        if (cs == null) {
            BagGroup(tr("SOCKS5"),
                items = listOf<(@Composable () -> Unit)>({ BagRow(tr("SOCKS5 не настроен"), "") }))
        } else {
            // Address, port and copy-all rows are always listed. Login and password rows appear
            // only when non-empty.
            BagGroup(tr("SOCKS5"), items = listOfNotNull<(@Composable () -> Unit)>(
                { BagRow(tr("Адрес"), cs.host, trailing = {
                    BagIconButton(BagIcons.Copy, { clip.setText(AnnotatedString(cs.host)); copied = tr("Адрес") })
                }) },
                { BagRow(tr("Порт"), cs.port.toString(), trailing = {
                    BagIconButton(BagIcons.Copy, { clip.setText(AnnotatedString(cs.port.toString())); copied = tr("Порт") })
                }) },
                cs.user.takeIf { it.isNotEmpty() }?.let { user ->
                    { BagRow(tr("Логин"), user, trailing = {
                        BagIconButton(BagIcons.Copy, { clip.setText(AnnotatedString(user)); copied = tr("Логин") })
                    }) }
                },
                cs.password.takeIf { it.isNotEmpty() }?.let { pass ->
                    {
                        // The mask is always eight bullets, whatever the password length. The copy
                        // button copies the real password even while it is hidden.
                        BagRow(
                            tr("Пароль"),
                            if (showPass) pass else "••••••••",
                            trailing = {
                                BagIconButton(BagIcons.Copy, {
                                    clip.setText(AnnotatedString(pass)); copied = tr("Пароль")
                                })
                            },
                            onClick = { showPass = !showPass },
                        )
                    }
                },
                // Копировать всё одним socks5-URL
                { BagRow(
                    tr("Скопировать всё"),
                    tr("для браузера и программ без нашего приложения"),
                    trailing = {
                        BagIconButton(BagIcons.Copy, {
                            // The trailing button and a tap on the row both copy the same link.
                            clip.setText(AnnotatedString(socksURL(cs.host, cs.port, cs.user, cs.password)))
                            copied = tr("Всё")
                        })
                    },
                    onClick = {
                        clip.setText(AnnotatedString(socksURL(cs.host, cs.port, cs.user, cs.password)))
                        copied = tr("Всё")
                    },
                ) },
            ))
            // The hint appears only when the password row exists.
            if (cs.password.isNotEmpty()) {
                Text(
                    if (showPass) tr("Нажмите на пароль, чтобы скрыть") else tr("Нажмите на пароль, чтобы показать"),
                    Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                    style = BagTypography.hint,
                )
            }
        }

        // The notice stays visible for as long as `copied` is non-null, which is about 1.5 s after
        // the last change.
        copied?.let {
            Spacer(Modifier.height(12.dp))
            BagNotice(tr("Скопировано") + ": " + it, BagColors.brand, BagIcons.CheckCircle)
        }
    }
}

/**
 * socks5://[user:pass@]host:port. Креды в userinfo — percent-encode:
 * в URL-авторитете без кодирования безопасны только unreserved (RFC 3986: A-Za-z0-9 - . _ ~),
 * иначе `#`,`@`,`/`,`:` ломают структуру.
 */
fun socksURL(host: String, port: Int, user: String, pass: String): String {
    // Works on UTF-8 bytes, not on chars. For example, '@' becomes "%40", ':' becomes "%3A", and a
    // two-byte letter becomes two %XX groups.
    fun enc(v: String): String = buildString {
        for (b in v.encodeToByteArray()) {
            // Masking with 0xFF maps signed bytes to 0..255. The check for values below 0x80 is
            // needed because isLetterOrDigit would also accept Latin-1 letters formed from bytes
            // of multibyte characters.
            val ch = (b.toInt() and 0xFF).toChar()
            if (ch < '\u0080' && (ch.isLetterOrDigit() || ch in "-._~")) append(ch)
            else {
                // Adding 256 and dropping the first hex digit always gives two digits. For
                // example, byte 0x0A gives 266, which is "10a" and becomes "0A".
                append('%'); append(((b.toInt() and 0xFF) + 256).toString(16).substring(1).uppercase())
            }
        }
    }
    // The password is used only when a user is given. With user "u" and password "p@1", userinfo
    // is "u:p%401@".
    val userinfo = if (user.isNotEmpty()) enc(user) + (if (pass.isNotEmpty()) ":" + enc(pass) else "") + "@" else ""
    return "socks5://$userinfo$host:$port"
}
