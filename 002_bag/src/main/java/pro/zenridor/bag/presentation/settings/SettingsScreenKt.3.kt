package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.design.components.BagDialog
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagTone
import pro.zenridor.bag.l10n.tr

// Policy card: shows BAG's recommendations and offers to reset the user's own overrides.
@Composable
private fun PolicyCard(p: PolicyInfo, onReset: () -> Unit) {
    // Rows render in insertion order, so the status row is always first.
    val rowBuilders = mutableListOf<@Composable () -> Unit>()
    // Only "current" is Ok; "soft", "blocking" and "eol" warn; any other status is Secondary. An
    // empty recommendedVersion shows the bare label.
    rowBuilders += {
        val tone = when (p.status) {
            "current" -> BagTone.Ok
            "soft" -> BagTone.Warning
            "blocking" -> BagTone.Warning
            "eol" -> BagTone.Warning
            else -> BagTone.Secondary
        }
        TowerRow(BagIcons.Shield, p.recommendedVersion.takeIf { it.isNotEmpty() }?.let { tr("Актуально") + " · $it" } ?: tr("Актуально"), p.message, tone)
    }
    // «Вернуть рекомендованные» — только если пользователь что-то правил
    // вручную (userSet непустой).
    val askReset = remember { mutableStateOf(false) }
    // askReset is remembered above this branch, so it exists on every composition whether or not
    // the reset row appears.
    if (p.userSet.isNotEmpty()) {
        rowBuilders += {
            TowerRow(
                BagIcons.Refresh, tr("Вернуть бэгу рекомендованные настройки"),
                tr("Сброс ваших ручных правил — к настройкам BAG в этой сборке."),
                BagTone.Warning,
                onClick = { askReset.value = true }
            )
        }
    }
    BagGroup(
        tr("РЕКОМЕНДАЦИИ BAG"),
        items = rowBuilders
    )
    // Сброс только после явного подтверждения; userSet показывается
    // человекочитаемым списком в диалоге.
    if (askReset.value) {
        // Unknown userSet keys are dropped and duplicate labels are shown once, so the list can be
        // empty while the dialog still opens. Confirm closes the dialog before calling onReset.
        BagDialog(
            tone = BagTone.Warning,
            title = tr("Вернуть рекомендованные?"),
            message = tr("Эти настройки вы меняли сами — они вернутся к советам BAG:"),
            bullets = p.userSet.mapNotNull { key -> userSetLabel(key) }.distinct(),
            note = tr("Вход, свои подключения и добавленные вами сайты не изменятся."),
            confirmText = tr("Вернуть"),
            confirmIcon = BagIcons.Refresh,
            onConfirm = {
                askReset.value = false
                onReset()
            },
            onDismiss = { askReset.value = false }
        )
    }
}

/**
 * Returns null for any key not listed here, which hides it from the dialog.
 */
private fun userSetLabel(key: String): String? =
    when (key) {
        "tunnel.ipMode" -> tr("Протокол IP")
        "tunnel.mux" -> tr("Мультиплекс")
        "tunnel.awgPort" -> tr("Порт AmneziaWG")
        "tunnel.dpi" -> tr("Фрагментация")
        "tunnel.dns" -> tr("DNS в туннеле")
        "split.russiaDirect" -> tr("Российские сайты напрямую")
        "split.enabled" -> tr("Сайты мимо туннеля: включены или нет")
        "apps" -> tr("Приложения мимо туннеля из списка BAG")
        "autoConnect" -> tr("Подключаться при запуске")
        "lanAllowed" -> tr("Доступ к локальной сети")
        else -> null
    }
