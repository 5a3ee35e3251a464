/*
 * Connects composables to back handling supplied through a composition local, and uses it to put a
 * confirmation prompt in front of leaving a screen that has unsaved input. BackStep forwards its
 * handler to whichever BackSteps is provided. LeaveGuard keeps one asking flag that switches
 * between its two back handlers, which are never enabled at once, and draws the prompt only while
 * asking is true.
 */
package pro.zenridor.bag.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr

/**
 * Defaults to null, so BackStep called without a provider registers nothing.
 */
internal val LocalBackSteps = staticCompositionLocalOf<BackSteps?> { null }

@Composable
internal fun BackStep(enabled: Boolean, onBack: () -> Unit) {
    LocalBackSteps.current?.Register(enabled, onBack)
}

@Composable
internal fun LeaveGuard(dirty: Boolean) {
    var asking by remember { mutableStateOf(false) }
    // If the input becomes clean while the prompt is open, the prompt closes and neither handler
    // stays enabled.
    if (!dirty && asking) asking = false
    // First back press with unsaved input opens the prompt; a second one while it is shown closes it.
    BackStep(enabled = dirty && !asking, onBack = { asking = true })
    BackStep(enabled = asking, onBack = { asking = false })
    if (!asking) return
    // Read once during composition so the leave action can use it later. If no provider or no
    // leave callback exists, Уйти only closes the prompt.
    val steps = LocalBackSteps.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BagNotice(
            tr("Выйти без сохранения? Введённое пропадёт."), BagColors.warn, BagIcons.Warning,
            actionLabel = tr("Уйти"), onAction = { asking = false; steps?.leave?.invoke() },
        )
        BagTextButton(label = tr("Остаться"), onClick = { asking = false })
        Spacer(Modifier.height(8.dp))
    }
}
