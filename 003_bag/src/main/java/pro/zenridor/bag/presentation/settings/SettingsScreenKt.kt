/*
 * Builds the account block of the settings screen and label helpers that turn stored setting codes
 * into display text. The account block collects the tunnel controller's status and runs logout or
 * account deletion behind one confirmation dialog. The dialog's state lives in remembered locals.
 * The launched confirm action sets busy and error around the suspend call and clears the saved
 * token in prefs on success. Each label helper falls back to a default label for any code it does
 * not list.
 */
@file:JvmName("SettingsScreenKt")

package pro.zenridor.bag.presentation.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagDialog
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTone
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun LogoutBlock(tunnel: ApiTunnelController, prefs: UiPrefs) {
    // confirm shows the dialog, and deleting picks which of the two actions that single dialog
    // performs, so each row click sets deleting before opening it.
    var confirm by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Holds the message from a failed deletion; while it is non-null the deletion dialog also
    // shows the support hint.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Status may be null, so the email row is added only when status exists and emailKnown is
    // true; listOfNotNull drops the null entry.
    val st by tunnel.status.collectAsState()

    BagGroup(
        title = tr("АККАУНТ"),
        items = listOfNotNull(
            st?.takeIf { it.emailKnown }?.let { s -> { Text(s.email) } },
            { BagRow(icon = BagIcons.Logout, title = tr("Выйти из аккаунта"),
                subtitle = tr("Вернуться к экрану привязки"), showChevron = false,
                onClick = { deleting = false; error = null; confirm = true }) },
            { BagRow(icon = BagIcons.Trash, title = tr("Удалить аккаунт"),
                subtitle = tr("Удалить безвозвратно, 30 дней на отмену"),
                showChevron = false,
                onClick = { deleting = true; error = null; confirm = true }) },
        ),
    )
    if (confirm) {
        BagDialog(
            tone = if (deleting) BagTone.Danger else BagTone.Warning,
            headline = if (deleting) tr("Удалить аккаунт?") else tr("Выйти из аккаунта?"),
            body = if (deleting)
                tr("Аккаунт удалится навсегда: подписка, оставшиеся дни, бонусы, устройства и история. Туннель сразу отключится на всех устройствах. 30 дней удаление можно отменить только через поддержку.")
            else
                tr("Туннель отключится, и это устройство выйдет из аккаунта. Настройки и свои подключения останутся. Войти снова можно по почте."),
            confirmLabel = if (deleting) tr("Удалить навсегда") else tr("Выйти"),
            confirmIcon = if (deleting) BagIcons.Trash else BagIcons.Logout,
            busy = busy, error = error,
            confirmHint = if (deleting && error != null) {{ Text(tr("Написать в поддержку")) }} else null,
            onConfirm = remember(scope, tunnel, prefs) {
                {
                    // Runs in the composable's remembered scope, so leaving the composition
                    // cancels a pending request.
                    scope.launch {
                        busy = true; error = null
                        if (deleting) {
                            // busy is reset as soon as the call returns, before the result is
                            // checked.
                            val r = tunnel.deleteAccount(); busy = false
                            // A null result is treated as success, and only then is the token
                            // cleared; otherwise the message stays in the dialog and the user
                            // stays signed in.
                            if (r != null) {
                                error = r
                            } else prefs.bagToken = ""
                        } else {
                            // No result is checked here, so the token is always cleared after
                            // logout returns.
                            tunnel.logout(); busy = false
                            prefs.bagToken = ""
                        }
                    }
                }
            },
            onDismiss = { confirm = false },
        )
    }
}

/**
 * For custom, the user's own dnsCustom text is shown as is. Any unlisted code shows Cloudflare.
 */
private fun dnsLabel(tunnel: Tunnel): String {
    return when (tunnel.dns) {
        "google" -> "Google 8.8.8.8"
        "quad9" -> "Quad9 9.9.9.9"
        "adguard" -> tr("AdGuard · без рекламы")
        "custom" -> tunnel.dnsCustom
        "system" -> tr("Системный")
        else -> "Cloudflare 1.1.1.1"
    }
}

// Имя метода с учётом Авто.
private fun methodLabel(mode: String): String = when (mode) {
    "hy2" -> "Hysteria 2"
    "xhttp" -> "XHTTP"
    "awg" -> "AmneziaWG"
    "reality" -> "VLESS REALITY"
    else -> tr("Автоматически")
}

/**
 * Only strong and fragment get their own labels; every other value reads as off.
 */
private fun dpiLabel(dpi: String): String = when (dpi) {
    "strong" -> tr("Усиленный")
    "fragment" -> tr("Фрагментирование")
    else -> tr("Выключен")
}

/**
 * The three known ranges are shown verbatim, and any other value is shown as TLS ClientHello.
 */
private fun fragPacketsLabel(packets: String): String = when (packets) {
    "1-1" -> "1-1"
    "1-2" -> "1-2"
    "1-3" -> "1-3"
    else -> "TLS ClientHello"
}

/**
 * Any code other than ipv4, ipv6 or both is labelled Auto.
 */
private fun ipModeLabel(mode: String): String = when (mode) {
    "ipv4" -> tr("Только IPv4")
    "ipv6" -> tr("Предпочитать IPv6")
    "both" -> tr("IPv4 и IPv6")
    else -> tr("Авто")
}
