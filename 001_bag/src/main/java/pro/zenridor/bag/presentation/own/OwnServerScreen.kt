package pro.zenridor.bag.presentation.own

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagSpacing
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.presentation.home.OwnUi
import pro.zenridor.bag.presentation.home.ownStateText
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Экран своего сервера. Пока экран на виду, раз в 5 с обновляет
 * [OwnUi.servers] и показывает сервер, выбранный в [OwnUi.selected], вместе с
 * данными SOCKS5. Если выбранного сервера в списке нет, ничего не рисует.
 */
@Composable
fun OwnServerScreen(
    tunnel: ApiTunnelController,
    vm: HomeViewModel,
) {
    // Опрос списка своих серверов, пока экран на виду.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It ends only when the LaunchedEffect(Unit) coroutine is
        // cancelled because the screen leaves composition, and each pass waits in awaitOnScreen
        // before it sends a request.
        while (true) {
            awaitOnScreen()
            // runCatching catches any failure of the request, so a failed poll leaves the previous
            // list in place and is simply tried again on the next pass.
            runCatching { tunnel.api.ownServers() }.onSuccess { OwnUi.servers = it }
            delay(5_000)
        }
    }

    // With no server matching the selected nodeId, for example an empty list, the screen returns
    // here and draws nothing. The polling effect was registered before this return, so it stays in
    // composition and keeps running.
    val server = OwnUi.servers.firstOrNull { it.nodeId == OwnUi.selected } ?: return

    val clipboard = LocalClipboardManager.current
    // Holds the label of the last copied item, not its value, so a copied password never appears
    // in the notice text.
    var copied by remember { mutableStateOf<String?>(null) }
    // The effect restarts whenever copied changes, so copying a different item within 1.5 s
    // restarts the countdown. Copying the same label again writes an equal string, which does not
    // change the state, so the notice still disappears 1.5 s after the first copy.
    LaunchedEffect(copied) {
        if (copied != null) {
            delay(1500)
            copied = null
        }
    }
    // A plain remember with no key, so the password reverts to masked whenever the screen leaves
    // composition and comes back.
    var showPass by remember { mutableStateOf(false) }
    // While the view model reports busy, both action buttons in the server row are disabled.
    val busy = vm.ui.collectAsState().value.busy

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = BagSpacing.page, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BagGroup(
            title = tr("СВОЙ СЕРВЕР"),
            rows = listOfNotNull<@Composable () -> Unit>(
                {
                    // Picks the trailing action from the state string. "unavailable" and
                    // "connected" get no button, "down" offers goAuto, and every other value,
                    // including unknown ones, offers connectOwn for this nodeId.
                    BagRow(
                        label = server.name,
                        value = ownStateText(server.state),
                        trailing = {
                            when (server.state) {
                                "unavailable", "connected" -> {}
                                "down" -> BagTextButton(
                                    title = tr("Перейти на авто"),
                                    onClick = remember(vm) { { vm.goAuto() } },
                                    enabled = !busy,
                                )
                                else -> BagTextButton(
                                    title = tr("Подключиться"),
                                    onClick = remember(vm, server) { { vm.connectOwn(server.nodeId) } },
                                    enabled = !busy,
                                )
                            }
                        },
                    )
                },
                if (server.host.isNotEmpty()) ({
                    // The address row exists only when host is non-empty, so a server without a
                    // host shows just the name row and possibly the protocols row.
                    BagRow(
                        label = tr("Адрес"),
                        value = server.host,
                        trailing = {
                            BagIconButton(
                                icon = BagIcons.Copy,
                                onClick = remember(clipboard, server) {
                                    { copyValue(clipboard, { copied = it }, tr("Адрес"), server.host) }
                                },
                            )
                        },
                    )
                }) else null,
                if (server.protocols.isNotEmpty()) ({
                    // Joins the protocols with a middle dot: a list of "a" and "b" is shown as "a
                    // · b".
                    BagRow(label = tr("Протоколы"), value = server.protocols.joinToString(" · "))
                }) else null,
            ),
        )

        Spacer(Modifier.height(16.dp))

        val socks = server.socks
        // Without SOCKS data the group shows only a hint card in place of the credential rows.
        if (socks == null) {
            BagGroup(
                title = tr("SOCKS5"),
                rows = listOf<@Composable () -> Unit>({
                    BagCard {
                        Text(
                            text = tr("VPN…"),
                            style = BagTypography.hint,
                            modifier = Modifier.padding(BagSpacing.cardPadding),
                        )
                    }
                }),
            )
        } else {
            // Host and port rows are always present here, while the login and password rows appear
            // only when those strings are non-empty.
            BagGroup(
                title = tr("SOCKS5"),
                rows = listOfNotNull<@Composable () -> Unit>(
                    {
                        BagRow(
                            label = tr("Адрес"),
                            value = socks.host,
                            trailing = {
                                BagIconButton(
                                    BagIcons.Copy,
                                    remember(clipboard, socks) {
                                        { copyValue(clipboard, { copied = it }, tr("Адрес"), socks.host) }
                                    })
                            },
                        )
                    },
                    {
                        BagRow(
                            label = tr("Порт"),
                            value = socks.port.toString(),
                            trailing = {
                                BagIconButton(
                                    BagIcons.Copy,
                                    remember(clipboard, socks) {
                                        {
                                            copyValue(
                                                clipboard, { copied = it }, tr("Порт"),
                                                socks.port.toString()
                                            )
                                        }
                                    })
                            },
                        )
                    },
                    if (socks.user.isNotEmpty()) ({
                        BagRow(
                            label = tr("Логин"),
                            value = socks.user,
                            trailing = {
                                BagIconButton(
                                    BagIcons.Copy,
                                    remember(clipboard, socks) {
                                        {
                                            copyValue(
                                                clipboard, { copied = it }, tr("Логин"), socks.user
                                            )
                                        }
                                    })
                            },
                        )
                    }) else null,
                    if (socks.password.isNotEmpty()) ({
                        // The mask is always eight bullets whatever the password length. The copy
                        // button copies the real password even while it is masked, and tapping the
                        // row toggles showPass.
                        BagRow(
                            label = tr("Пароль"),
                            value = if (showPass) socks.password else "••••••••",
                            trailing = {
                                BagIconButton(
                                    BagIcons.Copy,
                                    remember(clipboard, socks) {
                                        {
                                            copyValue(
                                                clipboard, { copied = it }, tr("Пароль"), socks.password
                                            )
                                        }
                                    })
                            },
                            onClick = { showPass = !showPass },
                        )
                    }) else null,
                    {
                        // The icon and a tap on the row run the same action: both copy the full
                        // socks5 URL and label it "Всё" in the notice.
                        BagRow(
                            label = tr("Скопировать всё"),
                            value = tr("для браузера и программ без нашего приложения"),
                            trailing = {
                                BagIconButton(
                                    BagIcons.Copy,
                                    remember(clipboard, socks) {
                                        {
                                            copyValue(
                                                clipboard,
                                                { copied = it },
                                                tr("Всё"),
                                                socksURL(socks.host, socks.port, socks.user, socks.password)
                                            )
                                        }
                                    })
                            },
                            onClick =
                                remember(clipboard, socks) {
                                    {
                                        copyValue(
                                            clipboard,
                                            { copied = it },
                                            tr("Всё"),
                                            socksURL(socks.host, socks.port, socks.user, socks.password)
                                        )
                                    }
                                },
                        )
                    },
                ),
            )
            // The show/hide hint appears only when a password row exists, and its wording follows
            // the current showPass value.
            if (socks.password.isNotEmpty()) {
                Text(
                    text = if (showPass) {
                        tr("Нажмите на пароль, чтобы скрыть")
                    } else {
                        tr("Нажмите на пароль, чтобы показать")
                    },
                    style = BagTypography.hint,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                )
            }
        }

        // The notice is built from the translated word plus the stored label, e.g. the label
        // "Порт" gives the translation of "Скопировано" followed by ": Порт".
        copied?.let {
            Spacer(Modifier.height(12.dp))
            BagNotice(
                message = tr("Скопировано") + ": $it",
                color = BagColors.brand,
                icon = BagIcons.CheckCircle,
            )
        }
    }
}

/** Кладёт значение в буфер обмена и запоминает подпись скопированного. */
private fun copyValue(
    clipboard: ClipboardManager,
    setCopied: (String) -> Unit,
    label: String,
    value: String,
) {
    // The clipboard is set before the label is stored, so the notice only ever reports a copy that
    // has already been written.
    clipboard.setText(AnnotatedString(value))
    setCopied(label)
}

/**
 * Готовый URL для программ, которые принимают строку прокси. Логин/пароль
 * URL-кодируем, это произвольная строка: с лишним `@` URL без кодирования
 * станет неоднозначным.
 */
fun socksURL(host: String, port: Int, user: String, pass: String): String {
    val auth = if (user.isNotEmpty()) {
        urlEnc(user) + (if (pass.isNotEmpty()) ":" + urlEnc(pass) else "") + "@"
    } else {
        ""
    }
    // Host and port are inserted as they are, without encoding; only user and password pass
    // through urlEnc.
    return "socks5://$auth$host:$port"
}

/**
 * Процент-кодирование: буквы, цифры и `-._~` остаются как есть, всё прочее
 * кодируется побайтно (UTF-8) в `%XX`.
 */
private fun urlEnc(v: String): String = buildString {
    // Walks the string by UTF-16 char, keeping the index so that the neighbours of surrogates can
    // be checked.
    for ((i, c) in v.withIndex()) {
        // The second half of a surrogate pair was already encoded together with the first half.
        if (c.isLowSurrogate() && i > 0 && v[i - 1].isHighSurrogate()) continue
        // Only ASCII letters and digits stay literal; letters from other scripts are encoded.
        if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-._~") {
            append(c)
        } else {
            // A valid high and low surrogate pair is taken as two chars so that its code point
            // encodes to one four-byte UTF-8 sequence, and the low half is then skipped on the
            // next pass.
            val s = if (c.isHighSurrogate() && i + 1 < v.length && v[i + 1].isLowSurrogate()) {
                v.substring(i, i + 2)
            } else {
                c.toString()
            }
            // Each UTF-8 byte becomes one %XX group. For the signed byte -61, "and 0xFF" gives
            // 195, plus 256 gives 451, which is "1c3" in hex; dropping the first char and
            // uppercasing gives "C3". So "é" encodes as "%C3%A9" and a space as "%20".
            for (b in s.encodeToByteArray()) {
                append('%')
                // +256 и отброшенный первый символ дают ровно две hex-цифры.
                val hex = ((b.toInt() and 0xFF) + 256).toString(16).substring(1).uppercase()
                append(hex)
            }
        }
    }
}
