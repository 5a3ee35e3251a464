package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.prefs.themes

// Composable rows of the settings screen for devices, game mode,
// the overlay switch, the theme and language pickers. They use these members declared elsewhere:
//   private fun themeTitle(id: String): String
//   private fun setSheet(sheetDelegate: MutableState<Sheet>, sheet: Sheet)
//   @Composable private fun devicesIcon(teal: Color)
@Composable
private fun devicesRow(onDevices: () -> Unit, teal: Color) {
    BagRow(
        title = tr("Устройства"),
        subtitle = tr("Привязанные к подписке"),
        leading = { devicesIcon(teal) },
        trailing = { BagChevron() },
        onClick = onDevices,
    )
}

@Composable
private fun gameModeRow(tunnel: Tunnel, onGames: () -> Unit, purple: Color) {
    // When game mode is off the subtitle is null rather than an empty string.
    BagRow(
        title = tr("Игровой режим"),
        subtitle = if (tunnel.gameMode) tr("Включён") else null,
        leading = { BagPlate(BagIcons.Gamepad, purple) },
        trailing = { BagChevron() },
        onClick = onGames,
    )
}

@Composable
private fun overlayRow(prefs: UiPrefs, purple: Color) {
    // Both lambdas are remembered per prefs instance, so recomposition keeps them the same unless
    // prefs changes. The row click reads prefs.gameOverlay when tapped rather than capturing it,
    // so it always flips the current value, just as the switch does.
    BagRow(
        title = tr("Пинг поверх игры"),
        subtitle = null,
        leading = { BagPlate(BagIcons.Gauge, purple) },
        trailing = {
            BagSwitch(
                checked = prefs.gameOverlay,
                onCheckedChange = remember(prefs) { { prefs.chooseGameOverlay(it) } },
            )
        },
        onClick = remember(prefs) { { prefs.chooseGameOverlay(!prefs.gameOverlay) } },
    )
}

@Composable
private fun themeRow(prefs: UiPrefs, purple: Color, sheetDelegate: MutableState<Sheet>) {
    BagRow(
        title = tr("Тема"),
        subtitle = tr(themeTitle(prefs.theme)),
        leading = { BagPlate(BagIcons.Eye, purple) },
        trailing = { BagChevron() },
        onClick = remember(prefs) {
            {
                // The sheet is built on click, so the selection it shows is the theme current at
                // that moment; picking an item goes straight to prefs.chooseTheme.
                setSheet(
                    sheetDelegate,
                    Sheet(
                        tr("Тема"),
                        themes.map { it to tr(themeTitle(it)) },
                        prefs.theme,
                        prefs::chooseTheme
                    )
                )
            }
        },
    )
}

@Composable
private fun languageIcon(purple: Color) {
    BagPlate(BagIcons.Language, purple)
}

private fun openLanguageSheet(prefs: UiPrefs, sheetDelegate: MutableState<Sheet>) =
    run {
        // Each choice keeps its first element as the id and passes only its second through tr for
        // display.
        setSheet(
            sheetDelegate,
            Sheet(
                tr("Язык"),
                L10n.choices.map { it.first to tr(it.second) },
                prefs.language,
                prefs::chooseLanguage,
            )
        )
    }
