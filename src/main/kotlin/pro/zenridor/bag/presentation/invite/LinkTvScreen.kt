/*
 * Runs a two-step Compose flow that lets the signed-in user admit another device into the account
 * by its eight-character code. The code comes either from the platform QR scanner, checked by
 * scannedCode against a host list refreshed from the API, or from the text field, where
 * normalizeCode cleans every keystroke or paste. Submitting fetches DeviceLoginInfo and sets
 * confirm, which replaces the form with a warning and an approve button. Approving sends the code
 * and sets done, which shows an animated success view. The remembered flags done, confirm and busy
 * pick which branch is drawn, and cancel or restart actions reset them.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.DeviceLoginInfo
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.countryName
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Код подключения: 8 символов (буквы A–Z и цифры). */
private const val CODE_LEN = 8

/**
 * "Подключение устройства": сканирование или ввод кода со второго экрана
 * и подтверждение входа.
 */
@Composable
fun LinkTvScreen(
    tunnel: ApiTunnelController,
    /** Платформенные возможности устройства: без камеры — фокус сразу на поле ввода. */
    device: DevicePermissions,
    onDone: () -> Unit = {},
) {
    // code only ever holds normalized text: uppercase A–Z and 0–9, at most CODE_LEN characters. A
    // length equal to CODE_LEN therefore means a complete code.
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    // error is drawn only in the entry branch. An approve failure sets it after confirm has been
    // cleared, so the message appears beside the field.
    var error by remember { mutableStateOf<String?>(null) }
    // Второй шаг: после ввода кода показываем, какое устройство входит.
    var confirm by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<DeviceLoginInfo?>(null) }
    val scope = rememberCoroutineScope()
    // Живой каталог доменов для сканера (+ вшитый запасной, если недоступен).
    var siteHosts by remember { mutableStateOf(listOf("site.example")) }

    // The default list is kept when the call throws or returns an empty list, so the scanner
    // always has at least one host to match.
    LaunchedEffect(Unit) {
        runCatching { tunnel.api.siteHosts() }.onSuccess { if (it.isNotEmpty()) siteHosts = it }
    }
    val focus = remember { FocusRequester() }

    // Без камеры (ТВ/десктоп) сразу фокусируем поле ввода кода.
    LaunchedEffect(Unit) {
        // requestFocus is wrapped in runCatching so that a focus request failing during the first
        // composition does not break the screen.
        if (!device.canScanQr) runCatching { focus.requestFocus() }
    }

    // Назад со второго шага — к вводу кода.
    BackStep(confirm) { confirm = false; code = "" }

    // Both the keyboard Done action and the confirm button call this only when the code length
    // equals CODE_LEN. The button enforces that through enabled. info is replaced before confirm
    // is set, so the confirm branch renders the fresh details, or falls back to the code text when
    // info is null.
    fun ask() = scope.launch {
        busy = true; error = null
        info = tunnel.api.deviceLoginInfo(code)
        busy = false
        confirm = true
    }

    // confirm is cleared before the request starts, so while it runs the entry branch shows the
    // busy button. On success the screen jumps to done. On failure the user stays at the field,
    // with error filled from humanError.
    fun approve() = scope.launch {
        confirm = false; busy = true; error = null
        runCatching { tunnel.api.approveDeviceLogin(code) }
            .onSuccess { done = true }
            .onFailure { error = humanError(it.message) }
        busy = false
    }

    Column(
        Modifier
            .fillMaxWidth()
            .imePadding().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 20.dp, top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            tr("Откройте BAG на другом устройстве и выберите вход по QR. Отсканируйте код или введите его здесь. Устройство займёт одно место в подписке."),
            Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 16.dp),
            style = BagTypography.hint,
        )

        // Успех: галочка с анимацией и данные устройства.
        if (done) {
            // The scale starts at 0.4 and springs to 1 with damping 0.45, so it overshoots
            // slightly before settling. It is remembered inside the done branch, so each new
            // success restarts from 0.4.
            val pop = remember { Animatable(0.4f) }
            LaunchedEffect(Unit) {
                pop.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 380f))
            }
            Box(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.graphicsLayerScale(pop.value)) {
                    BagIcon(BagIcons.CheckCircle, 64.dp, BagColors.Teal)
                }
            }
            Text(tr("Вход разрешён"), Modifier.fillMaxWidth(), fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            // Unlike the confirm text, this line omits the country. Any null type label is dropped
            // by listOfNotNull.
            info?.let { d ->
                Spacer(Modifier.height(4.dp))
                Text(
                    listOfNotNull("«${d.deviceName}»", typeLabel(d.deviceType))
                        .joinToString(", "),
                    Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                    style = BagTypography.hint,
                )
            }
            Spacer(Modifier.height(20.dp))
            BagButton(tr("Готово"), onDone, Modifier.fillMaxWidth())
            // Only done and code are reset here. confirm is already false, and info stays until
            // the next lookup overwrites it.
            BagTextButton(tr("Ещё одно устройство"),
                { done = false; code = "" })
        } else if (confirm) {
            // The country is added only when it is non-empty, and countryName converts it first.
            // With a name, a type label and a country, the result is three comma-separated parts,
            // with the name in guillemets.
            val dev = info?.let { d ->
                listOfNotNull("«${d.deviceName}»",
                    typeLabel(d.deviceType),
                    d.country.takeIf { it.isNotEmpty() }?.let { countryName(it) })
                    .joinToString(", ")
            }
            // Without device info, the code is shown split into two groups of four with a dash:
            // "ABCD1234" becomes "ABCD-1234".
            val confirmText = if (dev != null)
                trf(
                    "Впустить в аккаунт {device}? Разрешайте, только если это ваше устройство и код сейчас на его экране. Если код вам прислали, не разрешайте.",
                    "device" to dev,
                )
            else
                trf(
                    "Впустить в аккаунт устройство с кодом {code}? Разрешайте, только если код сейчас на экране вашего телевизора или компьютера. Если код вам прислали, не разрешайте.",
                    "code" to "${code.take(4)}-${code.drop(4)}",
                )
            BagNotice(confirmText, BagColors.Warn, BagIcons.Shield)
            Spacer(Modifier.height(12.dp))
            BagButton(tr("Разрешить вход"), { approve() }, Modifier.fillMaxWidth(), busy = busy)
            // Cancel also clears the code, matching the back step, so the user returns to an empty
            // field.
            BagTextButton(tr("Отмена"), { confirm = false; code = "" })
        } else {
            // С камерой: системный сканер QR, затем тот же запрос, что и при ручном вводе.
            if (device.canScanQr) {
                // The scan path follows the same steps as ask(). It returns silently when the
                // scanner yields null or the QR is not recognized, leaving code and error
                // untouched. code is assigned only when scannedCode returns a value.
                BagButton(tr("Сканировать QR"), {
                    scope.launch {
                        val raw = device.scanQr() ?: return@launch
                        code = scannedCode(raw, siteHosts) ?: return@launch
                        busy = true; error = null
                        info = tunnel.api.deviceLoginInfo(code)
                        busy = false
                        confirm = true
                    }
                }, busy = busy)
                Spacer(Modifier.height(16.dp))
                Text(
                    tr("или введите код"),
                    Modifier.padding(start = 4.dp, bottom = 6.dp),
                    style = BagTypography.hint,
                )
            }
            // Ручной ввод кода; вставленная ссылка сводится к самому коду.
            BagField(
                value = code,
                onValueChange = { v -> code = normalizeCode(v) },
                modifier = Modifier.fillMaxWidth(),
                label = tr("Код с экрана"),
                placeholder = "ABCD-1234",
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { if (code.length == CODE_LEN && !busy) ask() },
                ),
                textStyle = TextStyle(
                    color = BagColors.Text,
                    fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp,
                ),
                visualTransformation = CodeDash,
                singleLine = true,
                focusRequester = focus,
            )
            Spacer(Modifier.height(12.dp))
            error?.let {
                BagNotice(it, BagColors.Danger, BagIcons.XCircle)
                Spacer(Modifier.height(12.dp))
            }
            // The button is enabled only once exactly CODE_LEN characters are present. Shorter
            // input cannot start a lookup.
            BagButton(
                tr("Подтвердить вход"),
                { ask() },
                enabled = code.length == CODE_LEN,
                busy = busy,
            )
        }
    }
}

/** Берёт код из вставленной ссылки (параметр c=) или из самого текста: верхний регистр, только A–Z/0–9, не длиннее кода. */
private fun normalizeCode(v: String): String {
    // A c= query value found anywhere in the text takes priority. For example, pasted text
    // containing "?c=abcd-1234" yields "ABCD1234"; otherwise the whole input is filtered. Dashes
    // and other characters are dropped and anything past CODE_LEN is cut, so "abcd-12345" also
    // yields "ABCD1234".
    val pasted = Regex("[?&]c=([A-Za-z0-9-]+)").find(v)?.groupValues?.get(1) ?: v
    return pasted.uppercase()
        .filter { it in 'A'..'Z' || it in '0'..'9' }
        .take(CODE_LEN)
}

/**
 * Код из QR: голый код или https-ссылка с параметром c= на одном из [hosts]
 * (или его поддомене). Возвращает null, если QR не наш.
 */
fun scannedCode(raw: String, hosts: List<String> = listOf("site.example")): String? {
    val t = raw.trim()
    // A bare code may have one optional dash between its two groups of four. For example,
    // "abcd-1234" normalizes to "ABCD1234".
    if (Regex("^[A-Za-z0-9]{4}-?[A-Za-z0-9]{4}$").matches(t)) return normalizeCode(t)
    // Only https links match. The host is captured up to the first slash, and c= must be either
    // the first query parameter or follow an &.
    val m = Regex("^https://([A-Za-z0-9.-]+)/[^?#]*\\?(?:.*&)?c=([A-Za-z0-9-]+)").find(t) ?: return null
    val host = m.groupValues[1].lowercase()
    // The host must match a listed host exactly or be a subdomain of it. The leading dot rules out
    // hosts that merely end with the same letters: "tv.site.example" passes for "site.example",
    // but "othersite.example" does not.
    if (hosts.none { host == it || host.endsWith(".$it") }) return null
    // The link's code must normalize to exactly CODE_LEN characters. Otherwise the result is null,
    // so a link with c=ab12 is rejected.
    return normalizeCode(m.groupValues[2]).takeIf { it.length == CODE_LEN }
}

/**
 * This wraps Modifier.scale, which scales the drawn content around its center without changing the
 * layout size, so the pop animation does not shift the surrounding text.
 */
private fun Modifier.graphicsLayerScale(v: Float): Modifier = scale(v)
