/*
 * Builds the settings rows, each a BagRow with a coloured BagPlate icon on the left and either a
 * switch or a dimmed chevron on the right. The animation and lite switches write straight to
 * UiPrefs through chooseMatrix and chooseLite. The tunnel switch instead launches
 * applyTunnelToggle in a coroutine on the caller's scope, passing along a shared error state.
 * Support, bug report and doctor rows only forward clicks to callbacks from the caller.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun settingsAnimationIcon(purple: Color) {
    BagPlate(icon = BagIcons.Animation, accent = purple)
}

private fun onAnimationToggled(prefs: UiPrefs, on: Boolean) = prefs.chooseMatrix(on)

/**
 * remember(prefs) keeps one lambda instance across recompositions until a different prefs object
 * arrives.
 */
@Composable
private fun settingsAnimationTrailing(prefs: UiPrefs) = BagSwitch(checked = prefs.matrix, onCheckedChange = remember(prefs) { { on -> onAnimationToggled(prefs, on) } })

/**
 * The row click and the switch both end in onAnimationToggled; toggleOf builds the row's click
 * handler from the current prefs.matrix value.
 */
@Composable
private fun animationRow(prefs: UiPrefs, purple: Color) { BagRow(
            title = tr("Анимация"),
            subtitle = null,
            leading = { settingsAnimationIcon(purple) },
            trailing = { settingsAnimationTrailing(prefs) },
            onClick = toggleOf(prefs.matrix, onChange = remember(prefs) { { on -> onAnimationToggled(prefs, on) } }),
        ) }

private fun onLiteChanged(prefs: UiPrefs, on: Boolean) = prefs.chooseLite(on)

@Composable
private fun liteIcon(purple: Color) {
    BagPlate(icon = BagIcons.Bolt, accent = purple)
}

@Composable
private fun liteToggle(lite: Boolean, prefs: UiPrefs) = BagSwitch(checked = lite, onCheckedChange = remember(prefs) { { on -> onLiteChanged(prefs, on) }})

// Без явного выбора пользователя упрощённая анимация следует слабости устройства.
@Composable
private fun liteRow(prefs: UiPrefs, device: DevicePermissions, purple: Color) {
    // An explicit choice wins over the device check: with prefs.lite = false on a weak device,
    // lite is false and no subtitle is shown.
    val lite = prefs.lite ?: device.weakDevice
    // The click lambda is remembered with lite as a key, so it always flips the value currently
    // shown. Any click stores an explicit choice, so the "enabled automatically" subtitle
    // disappears after the first click.
    BagRow(
            title = tr("Упростить анимацию"),
            subtitle = if (device.weakDevice && prefs.lite == null) tr("Включено автоматически") else null,
            leading = { liteIcon(purple) },
            trailing = { liteToggle(lite, prefs) },
            onClick = remember(prefs, lite) { { prefs.chooseLite(!lite) } },
        )
}

/**
 * The chevron uses white at 0.4 alpha, the same as the bug report and doctor rows.
 */
@Composable
private fun supportRow(onSupport: () -> Unit) = BagRow(title = tr("Написать в поддержку"), onClick = onSupport, leading = { BagPlate(icon = BagIcons.Chat, accent = Color.White) }, trailing = { BagIcons.ChevronRight(Color.White.copy(0.4f)) })

@Composable
private fun mailIcon(red: Color) {
    BagPlate(icon = BagIcons.Mail, accent = red)
}

@Composable
private fun bugReportRow(onBugReport: () -> Unit, red: Color) { BagRow(
            title = tr("Сообщить о проблеме"),
            onClick = onBugReport,
            leading = { mailIcon(red) },
            trailing = { BagIcons.ChevronRight(Color.White.copy(0.4f)) },
        ) }

@Composable
private fun gaugeIcon(red: Color) {
    BagPlate(icon = BagIcons.Gauge, accent = red)
}

@Composable
private fun doctorRow(onDoctor: () -> Unit, red: Color) { BagRow(
            title = tr("Проверить и починить"),
            onClick = onDoctor,
            leading = { gaugeIcon(red) },
            trailing = { BagIcons.ChevronRight(Color.White.copy(0.4f)) },
        ) }

@Composable
private fun chartIcon(grey: Color) {
    BagPlate(icon = BagIcons.Chart, accent = grey)
}

/** Тумблер «Туннель»: переключение запускается в корутине на scope. */
private fun onTunnelToggled(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    error: MutableState<String?>,
    on: Boolean,
) { scope.launch { applyTunnelToggle(tunnel, on, error) } }

/**
 * The switch shows the caller's on value rather than reading the tunnel itself. A change goes
 * through onTunnelToggled, so the toggle work runs in a coroutine instead of inside the click
 * callback.
 */
@Composable
private fun tunnelToggle(
    on: Boolean,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    error: MutableState<String?>,
) = BagSwitch(checked = on, onCheckedChange = remember(scope, tunnel) { { v -> onTunnelToggled(scope, tunnel, error, v) } })
