package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions

// Notice about Russian root certificates trusted on the device or by installed browsers.
@Composable
private fun StateCaNotice(device: DevicePermissions, fromService: List<String>) {
    var own by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }

    LaunchedEffect(device) {
        // Any failure in the check counts as "not installed", so an error hides the device part of
        // the notice instead of breaking the screen. Until the check finishes, own stays false, so
        // with an empty list nothing shows at first.
        own = runCatching { device.stateCaInstalled() }.getOrDefault(false)
    }

    // Показываем, только когда сертификаты нашлись в сервисах или в системе.
    if (fromService.isEmpty() && !own) return

    val where = fromService.joinToString(", ") { it }
    Column(Modifier.padding(bottom = 16.dp)) {
        // An empty list joins to "", so the heading leaves out the list in parentheses.
        val head = if (where.isNotEmpty()) {
            trf("На устройстве установлены российские корневые сертификаты ({where}).", "where" to where)
        } else {
            tr("На устройстве установлены российские корневые сертификаты.")
        }
        BagNotice(
            text = "$head ${tr("Их ставят для работы некоторых российских сайтов, например банков.")}",
            tint = BagColors.blue,
            icon = BagIcons.Info,
            actionLabel = if (more) null else tr("Подробнее"),
            link = { more = true },
        )
        if (more) {
            Text(
                text = tr(
                    "Это российские корневые сертификаты. Сайты, подписанные ими, браузеры " +
                        "открывают как проверенные. BAG проверяет свои соединения по " +
                        "собственным правилам, поэтому работает одинаково с ними и без них.",
                ),
                style = BagTypography.hint,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 0.dp),
            )
            // This is a prefix match, so an entry that only begins with this name still adds the
            // paragraph.
            if (fromService.any { it.startsWith("Яндекс Браузер") }) {
                Text(
                    text = tr(
                        "В Яндекс Браузере эти сертификаты встроены: он доверяет им сам, " +
                            "независимо от настроек системы, и убрать их из браузера нельзя.",
                    ),
                    style = BagTypography.hint,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 0.dp),
                )
            }
        }
    }
}
