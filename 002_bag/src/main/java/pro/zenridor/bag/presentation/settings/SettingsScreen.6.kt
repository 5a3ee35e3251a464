package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.appIconById
import pro.zenridor.bag.prefs.UiPrefs

@Composable
private fun languageRow(prefs: UiPrefs, purple: Color, sheet: MutableState<Sheet?>) {
    BagRow(
        title = tr("Язык"),
        value = tr(L10n.choices.firstOrNull { it.first == prefs.language }?.second ?: "Как в системе"),
        leading = { languageIcon(purple) },
        trailing = { BagChevron() },
        onClick = remember(prefs) { { openLanguageSheet(prefs, sheet) } },
    )
}

@Composable
private fun scaleRow(prefs: UiPrefs, purple: Color, sheet: MutableState<Sheet?>) {
    BagRow(
        title = tr("Масштаб"),
        value = "${(prefs.scale * 100).toInt()} %",
        leading = { BagPlate(BagIcons.Zoom, purple) },
        trailing = { BagChevron() },
        onClick = remember(prefs) { { openScaleSheet(prefs, sheet) } },
    )
}

/**
 * Keys are scale strings that are parsed back to a float when chosen, so each key must parse as a
 * float.
 */
private fun openScaleSheet(prefs: UiPrefs, sheet: MutableState<Sheet?>) {
    sheet.value = Sheet(
        tr("Масштаб"),
        listOf(
            "1.0" to "100 %",
            "1.15" to "115 %",
            "1.25" to "125 %",
            "1.4" to "140 %",
            "1.6" to "160 %",
        ),
        // A scale outside the presets is shown as its raw value.
        listOf("1.0", "1.15", "1.25", "1.4", "1.6").firstOrNull { it.toFloat() == prefs.scale }
            ?: prefs.scale.toString(),
    ) { prefs.chooseScale(it.toFloat()) }
}

@Composable
private fun iconRow(
    iconNote: MutableState<String>,
    prefs: UiPrefs,
    purple: Color,
    iconSheet: MutableState<Boolean>,
) {
    BagRow(
        title = tr("Иконка приложения"),
        value = iconNote.value.ifEmpty { tr(appIconById(prefs.appIcon).title) },
        leading = { BagPlate(BagIcons.Image, purple) },
        trailing = { BagChevron() },
        onClick = remember { { iconSheet.value = true } },
    )
}

@Composable
private fun animationRow(prefs: UiPrefs, purple: Color) {
    // The switch and the row click both write through chooseMatrix.
    BagRow(
        title = tr("Анимация"),
        value = tr("Матрица при подключении"),
        leading = { BagPlate(BagIcons.Eye, purple) },
        trailing = {
            BagSwitch(prefs.matrix, onChange = remember(prefs) { { prefs.chooseMatrix(it) } })
        },
        onClick = toggleOf(prefs.matrix, onChange = remember(prefs) { { prefs.chooseMatrix(it) } }),
    )
}
