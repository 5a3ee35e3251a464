package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatSpeed

// ── Главный экран ───────────────────────────────────

@Composable
private fun cell(icon: BagIcons, c: Color, rate: Double, tot: Long) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Any rate above zero tints the icon with c. Zero or a negative rate falls back to the
        // hint color, matching the speed text below.
        BagIcon(icon, 16.dp, if (rate > 0) c else BagColors.hint)
        Spacer(Modifier.width(5.dp))
        // Фиксированная ширина + tabular-цифры.
        Column(Modifier.width(82.dp)) {
            // A non-positive rate shows a dash in the hint color instead of formatSpeed output.
            Text(
                if (rate > 0) formatSpeed(rate) else "—", color = if (rate > 0) c else BagColors.hint,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
            // The total is shown whatever the rate, so accumulated traffic stays visible while
            // idle. It is always in the hint color.
            Text(
                formatBytes(tot), color = BagColors.hint, fontSize = 10.5.sp, maxLines = 1,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }
    }
}

// Чтение и запись делегатов состояния.
private fun serverPickerLambda0(lockAlpha: State<Float>) = lockAlpha.value
private fun crashNoticeLambda0(epoch: State<Int>) = epoch.value
private fun crashNoticeLambda3(done: MutableState<Boolean>) = done.value
/**
 * Writing value invalidates every composition that read this state.
 */
private fun crashNoticeLambda4(done: MutableState<Boolean>, v: Boolean) { done.value = v }
private fun crashNoticeLambda6(busy: MutableState<Boolean>) = busy.value
private fun crashNoticeLambda7(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun freeNudgeLambda5(busy: MutableState<Boolean>) = busy.value
private fun freeNudgeLambda6(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun freeNudgeLambda8(error: MutableState<String?>) = error.value
private fun freeNudgeLambda9(error: MutableState<String?>, v: String?) { error.value = v }
private fun freePlanCardLambda2(plan: MutableState<FreePlan>) = plan.value
private fun freePlanCardLambda3(plan: MutableState<FreePlan>, v: FreePlan) { plan.value = v }
private fun freePlanCardLambda6(busy: MutableState<Boolean>) = busy.value
private fun freePlanCardLambda7(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun freePlanCardLambda9(error: MutableState<String?>) = error.value
private fun freePlanCardLambda10(error: MutableState<String?>, v: String?) { error.value = v }
private fun freePlanCardLambda11(demo: State<String>) = demo.value
