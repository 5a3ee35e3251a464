/*
 * Composable settings rows that read their current values from UiPrefs and write changes back
 * through its choose methods or hand them to caller-supplied callbacks. The scale row does not
 * change the value itself: it builds a Sheet of preset options and passes it to setSheet, and the
 * picked option goes to applyScale. The icon row only raises setIconSheet(true). The matrix parts
 * are separate helpers for the icon, the switch and the change handler.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.appIconById
import pro.zenridor.bag.prefs.UiPrefs

// Settings rows for scale, game overlay, app icon and matrix, with their sheets and switches.

@Composable
private fun scaleRow(
  prefs: UiPrefs,
  purple: Long,
  setSheet: (Sheet) -> Unit,
) {
  // The subtitle truncates scale times 100 with toInt, so a scale of 1.25 shows as "125 %".
  BagRow(
    title = tr("Масштаб"),
    sub = "${(prefs.scale * 100).toInt()} %",
    leading = { scaleIcon(purple) },
    trailing = { BagChevron() },
    onClick = {
      setSheet(
        Sheet(
          tr("Масштаб"),
          listOf("1.0" to "100 %", "1.15" to "115 %", "1.25" to "125 %", "1.4" to "140 %", "1.6" to "160 %"),
          // Preselect the matching preset; otherwise show the raw stored scale.
          listOf("1.0", "1.15", "1.25", "1.4", "1.6").firstOrNull { it.toFloat() == prefs.scale } ?: prefs.scale.toString(),
        ) { applyScale(prefs, it) }
      )
    }
  )
}

@Composable
private fun gameOverlayRow(prefs: UiPrefs, purple: Long) {
  // The switch and a tap on the row both go through chooseGameOverlay; the tap sends the negation
  // of the current value.
  BagRow(
    title = tr("Пинг поверх игры"),
    sub = null,
    leading = { BagPlate(BagIcons.Gauge, purple) },
    trailing = { BagSwitch(checked = prefs.gameOverlay, onChange = { prefs.chooseGameOverlay(it) }) },
    onClick = { prefs.chooseGameOverlay(!prefs.gameOverlay) }
  )
}

@Composable
private fun iconRow(
  iconNote: String,
  prefs: UiPrefs,
  purple: Long,
  setIconSheet: (Boolean) -> Unit,
) {
  // A non-empty iconNote replaces the subtitle; otherwise it shows the translated title of the
  // icon looked up by the stored appIcon id.
  BagRow(
    title = tr("Иконка приложения"),
    sub = iconNote.ifEmpty { tr(appIconById(prefs.appIcon).title) },
    leading = { BagPlate(BagIcons.Image, purple) },
    trailing = { BagChevron() },
    onClick = { setIconSheet(true) }
  )
}

@Composable
private fun matrixIcon(purple: Long) {
  BagPlate(BagIcons.Eye, purple)
}

@Composable
private fun matrixSwitch(prefs: UiPrefs) {
  BagSwitch(checked = prefs.matrix, onChange = { prefs.chooseMatrix(it) })
}

/**
 * Does the same thing as the switch's onChange, passing the new value straight to chooseMatrix.
 */
private fun matrixChanged(prefs: UiPrefs, value: Boolean) {
  prefs.chooseMatrix(value)
}
