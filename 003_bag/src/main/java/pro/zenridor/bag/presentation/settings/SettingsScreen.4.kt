/*
 * Builds a notice card on the settings screen about state root certificates, from two sources:
 * names passed in by the service, and a check run once on the device. The composable keeps two
 * remembered flags. One is set by a coroutine after the first composition, the other by the card's
 * action tap. The card renders only when either source reports certificates. The longer
 * explanation and the browser-specific note stay hidden until that tap.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions

/**
 * Уведомление про установленные на устройстве российские корневые сертификаты.
 *
 * Карточка показывается, когда их видит сервис ([fromService]) или проверка на устройстве
 * ([DevicePermissions.stateCaInstalled]), которая выполняется один раз при входе на экран.
 */
@Composable
private fun StateCaNotice(device: DevicePermissions, fromService: List<String>) {
    val installed = remember { mutableStateOf(false) } // CA стоит на устройстве (старт)
    val showMore = remember { mutableStateOf(false) } // раскрыт ли текст «разъяснения» по тапу

    // Разовая проверка при входе на экран; ошибка считается как «не установлены».
    LaunchedEffect(device) {
        // runCatching turns a thrown check into false. The effect is keyed on device, so
        // recomposition does not repeat the check; only a different device object restarts it.
        installed.value = runCatching { device.stateCaInstalled() }.getOrDefault(false)
    }
    // On first composition the device flag is still false. So with an empty service list, the card
    // appears only after the effect finishes and sets it.
    if (fromService.isEmpty() && !installed.value) return // ни сервис, ни устройство не видят сертификатов — промолчим

    // Each service entry passes through stripPrefix, and the results are joined with ", ", so two
    // entries give "A, B". An empty list yields "", which selects the title without the where
    // part.
    val names = fromService.joinToString(", ") { stripPrefix(it) }
    Column(modifier = Modifier.padding(bottom = 16.dp)) {
        // Whichever title is chosen, the second sentence is appended to it after a single space.
        val title =
            if (names.isNotEmpty()) {
                trf(
                    "На устройстве установлены российские корневые сертификаты ({where}).",
                    "where" to names,
                )
            } else {
                tr("На устройстве установлены российские корневые сертификаты.")
            } +
                " " +
                tr(
                    "Их ставят для работы некоторых российских сайтов, например банков.",
                )
        // The action label becomes null once expanded, so the tap expands the text once and
        // nothing collapses it again.
        BagNotice(
            text = title,
            tone = BagColors.blue,
            icon = BagIcons.Info,
            actionText = if (showMore.value) null else tr("Подробнее"),
            onAction = { showMore.value = true },
        )
        if (showMore.value) {
            Text(
                text =
                    tr(
                        "Это российские корневые сертификаты. Сайты, подписанные ими, браузеры " +
                            "открывают как проверенные. BAG проверяет свои соединения по собственным правилам, " +
                            "поэтому работает одинаково с ними и без них.",
                    ),
                style = BagTypography.hint,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
            )
            // This matches the raw service entries, not the stripped names, by the start of their
            // text.
            if (fromService.any { it.startsWith("Яндекс Браузер") }) {
                Text(
                    text =
                        tr(
                            "В Яндекс Браузере эти сертификаты встроены: он доверяет им сам, независимо от " +
                                "настроек системы, и убрать их из браузера нельзя.",
                        ),
                    style = BagTypography.hint,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                )
            }
        }
    }
}
