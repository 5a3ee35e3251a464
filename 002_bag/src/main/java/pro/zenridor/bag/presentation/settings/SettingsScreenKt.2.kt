package pro.zenridor.bag.presentation.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagDialog
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagTone
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Settings group for sign-out and account deletion. Both actions share one confirmation dialog,
 * and the deleting flag picks its wording.
 */
@Composable
private fun LogoutBlock(tunnel: ApiTunnelController, prefs: UiPrefs) {
    val confirm = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The status can be null. Until it arrives, the missing-email warning is not shown.
    val st = tunnel.status.collectAsState()
    BagGroup(
        title = tr("АККАУНТ"),
        icon = BagIcons.Key,
        items = listOfNotNull<@Composable () -> Unit>(
            // Shown only when the account has no e-mail on record.
            st.value?.takeIf { it.emailKnown && it.email.isEmpty() }?.let {
                {
                    item(
                        title = tr("Почта не задана"),
                        subtitle = tr("Укажите email, чтобы можно было войти снова."),
                        icon = BagIcons.Profile,
                        tone = BagTone.Warning
                    )
                }
            },
            {
                item(
                    title = tr("Выйти"),
                    subtitle = tr("Завершить сессию на этом устройстве"),
                    icon = BagIcons.Logout,
                    onClick = { deleting.value = false; error.value = null; confirm.value = true }
                )
            },
            {
                item(
                    title = tr("Удалить аккаунт"),
                    subtitle = tr("Сразу отключаем VPN, 30 дней удаление можно отменить через поддержку."),
                    icon = BagIcons.Trash,
                    tone = BagTone.Danger,
                    onClick = { deleting.value = true; error.value = null; confirm.value = true }
                )
            }
        )
    )

    // Every text, the tone and the icon are chosen from deleting, so it must not change while the
    // dialog is open.
    if (confirm.value) BagDialog(
        tone = if (deleting.value) BagTone.Danger else BagTone.Warning,
        title = if (deleting.value) tr("Удалить аккаунт?") else tr("Выйти из аккаунта?"),
        message = if (deleting.value)
            tr("Аккаунт удалится навсегда: подписка, оставшиеся дни, бонусы, устройства и история. Туннель сразу отключится на всех устройствах. 30 дней удаление можно отменить только через поддержку.")
        else
            tr("Туннель отключится, и это устройство выйдет из аккаунта. Настройки и свои подключения останутся. Войти снова можно по почте."),
        confirmLabel = if (deleting.value) tr("Удалить навсегда") else tr("Выйти"),
        onConfirm = {
            busy.value = true; error.value = null
            scope.launch {
                // Both branches give a Result, so the shared success and failure handlers below
                // cover both. runCatching turns an exception from logout into a failure.
                val ok = if (deleting.value) tunnel.deleteAccount() else runCatching { tunnel.logout(); true }
                ok.onSuccess {
                    // After success, the onboarded, provisioned-method and authed flags are
                    // cleared in local preferences.
                    prefs.setOnboarded(false); prefs.setProvisionedMethod(""); prefs.setAuthed(false)
                    deleting.value = false; busy.value = false
                }.onFailure { error.value = it.message; busy.value = false }
            }
        },
        onDismiss = { confirm.value = false },
        icon = if (deleting.value) BagIcons.Trash else BagIcons.Logout,
        busy = busy.value, error = error.value,
        extraContent = if (deleting.value && error.value != null) {
            { Text(tr("Попробуйте ещё раз или напишите в поддержку.")) }
        } else null
    )
}

/** DNS профиля → компактное имя. */
private fun dnsLabel(t: Tunnel): String = when (t.dns) {
    "custom" -> t.dnsCustom
    "google" -> "Google 8.8.8.8"
    "adguard" -> tr("AdGuard · без рекламы")
    "system" -> tr("Системный")
    "quad9" -> "Quad9 9.9.9.9"
    else -> "Cloudflare 1.1.1.1"
}

/** Метод подключения → компактное имя; всё остальное — автоматический выбор. */
private fun methodLabel(m: String): String = when (m) {
    "awg" -> "AmneziaWG"
    "hy2" -> "Hysteria 2"
    "xhttp" -> "XHTTP"
    "reality" -> "VLESS REALITY"
    else -> tr("Автоматически")
}

/** Техника DPI → понятное имя. */
private fun dpiLabel(d: String): String = when (d) {
    "fragment" -> tr("Фрагментирование")
    "strong" -> tr("Усиленный")
    else -> tr("Выключен")
}

/** Режим IP → понятное имя. */
private fun ipModeLabel(m: String): String = when (m) {
    "both" -> tr("IPv4 и IPv6")
    "ipv4" -> tr("Только IPv4")
    "ipv6" -> tr("Предпочитать IPv6")
    else -> tr("Авто")
}

/** Пакеты для фрагментации → имя; по умолчанию фрагментируется TLS ClientHello. */
private fun fragPacketsLabel(p: String): String = when (p) {
    "1-1" -> "1-1"
    "1-2" -> "1-2"
    "1-3" -> "1-3"
    else -> "TLS ClientHello"
}
