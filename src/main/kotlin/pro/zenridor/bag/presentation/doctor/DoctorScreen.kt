/*
 * Shows a connection diagnostics screen: a check button, an error line, a note about the last fix,
 * the report summary and one row per finding, some with a fix button. Screen state lives in
 * remembered MutableState holders so the top-level run can update it from a coroutine. A fix sends
 * the finding's action with the report's epoch; a 409 reply restarts the check rather than showing
 * an error. The fixing string holds the action being fixed, and while it is non-empty or a check
 * runs, the check and fix buttons stay disabled.
 */
package pro.zenridor.bag.presentation.doctor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.data.api.DoctorFinding
import pro.zenridor.bag.data.api.DoctorReport
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

// Диагностика соединения: каждая проблема — строка с кнопкой «Исправить»;
// если состояние изменилось (409) — перезапуск проверки.
@Composable
fun DoctorScreen(tunnel: ApiTunnelController) {
    val reportState = remember { mutableStateOf<DoctorReport?>(null) }
    var report by reportState
    val checkingState = remember { mutableStateOf(false) }
    var checking by checkingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    var fixing by remember { mutableStateOf("") }
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    var noteOk by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Six arguments can only match the top-level run, so this forwards to it with this screen's
    // state holders.
    suspend fun run(withNote: String = "") { run(checkingState, errorState, noteState, tunnel, reportState, withNote) }

    // The report is needed for its epoch, so a fix with no report yet does nothing.
    fun fix(f: DoctorFinding) = scope.launch {
        val rep = report ?: return@launch
        fixing = f.action
        note = ""
        error = ""
        try {
            val res = tunnel.api.doctorFix(f.action, rep.epoch)
            // A returned report replaces the shown one, even when the fix then reports an error or
            // a skip.
            res.report?.let { report = it }
            when {
                // The cases rank: error first, then skippedText, then the fixed flag, which alone
                // picks the note's colour.
                res.error.isNotEmpty() -> {
                    note = tr(f.name) + ": " + humanError(res.error); noteOk = false
                }
                res.skippedText.isNotEmpty() -> {
                    note = tr(f.name) + ": " + tr(res.skippedText); noteOk = false
                }
                else -> {
                    note = if (res.fixed) trf("{name}: исправлено", "name" to tr(f.name))
                    else trf("{name}: не помогло", "name" to tr(f.name))
                    noteOk = res.fixed
                }
            }
        } catch (e: ApiException) {
            // 409 means the epoch is stale: fixing is cleared before the check so its button
            // unlocks, and the message goes into the error slot for the check's duration.
            if (e.status == 409) {
                fixing = ""
                run(tr("Состояние изменилось, проверяю заново"))
                return@launch
            }
            error = humanError(e.message)
        } catch (e: Exception) {
            error = humanError(e.message)
        }
        // Reached after success and after non-409 failures; the 409 branch has already cleared it
        // and returned.
        fixing = ""
    }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) { doctorScreenChecks(checkingState, errorState, noteState, tunnel, reportState) }

    // A local copy lets the null check below smart-cast.
    val r = report
    Column(Modifier.fillMaxWidth().padding(16.dp, 8.dp, 16.dp, 20.dp).verticalScroll(rememberScrollState())) {
        BagGroup(tr("ДИАГНОСТИКА"), rows = buildList<@Composable () -> Unit> {
            add {
                BagRow(tr("Проверить соединение"),
                    if (checking) tr("Проверяю…") else tr("Найду и починю частые проблемы. До минуты"),
                    { BagIcon(BagIcons.CheckCircle, 22.dp, BagColors.Brand, true) },
                    {
                        if (checking) CircularProgressIndicator(Modifier.size(22.dp), color = BagColors.Brand,
                            strokeWidth = 2.5.dp)
                        else BagIcon(BagIcons.Play, 22.dp, BagColors.Text, true)
                    },
                    onClick = { scope.launch { checkDoctor(checkingState, errorState, noteState, tunnel, reportState) } }, enabled = !checking && fixing.isEmpty())
            }
            if (error.isNotEmpty()) add {
                // During a check this slot holds the note passed to run, such as the 409 message,
                // so it is drawn in the warning colour; afterwards it is a real error.
                Text(error, color = if (checking) BagColors.Warn else BagColors.Danger, fontSize = 13.sp,
                    modifier = Modifier.padding(16.dp, 0.dp, 16.dp, 14.dp))
            }
            // Hidden while checking, because run clears it at the start anyway.
            if (note.isNotEmpty() && !checking) add {
                Text(note, color = if (noteOk) BagColors.Brand else BagColors.Warn, fontSize = 13.sp,
                    modifier = Modifier.padding(16.dp, 0.dp, 16.dp, 8.dp))
            }
            // Summary and findings are hidden during a check, so stale rows can't be fixed
            // meanwhile.
            if (r != null && !checking) {
                if (r.summary.isNotEmpty()) add {
                    // The summary is green only when the report's problem text is empty.
                    Text(r.summary, color = if (r.problem.isEmpty()) BagColors.Brand else BagColors.Danger,
                        fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(16.dp, 0.dp, 16.dp, 8.dp))
                }
                r.findings.forEach { f ->
                    add {
                        FindingRow(f, fixing, checking) { fix(f) }
                    }
                }
                add { Spacer(Modifier.height(6.dp)) }
            }
        })
    }
}

// One check with the screen's state: the flags, the error slot, the fix note and the report.
internal suspend fun run(
    checking: MutableState<Boolean>,
    error: MutableState<String>,
    note: MutableState<String>,
    tunnel: ApiTunnelController,
    report: MutableState<DoctorReport?>,
    withNote: String = "",
) {
    // The flag goes up before the call so the button disables and shows the spinner.
    checking.value = true
    // A passed note, empty by default, occupies the error slot until the check ends.
    error.value = withNote
    note.value = ""
    try {
        // Only a successful run replaces the report and clears the error slot; on failure the old
        // report stays and the slot shows the error.
        report.value = tunnel.runDiagnostics()
        error.value = ""
    } catch (e: Throwable) { error.value = humanError(e.message) }
    // Reset after both success and failure.
    checking.value = false
}

@Composable
private fun FindingRow(f: DoctorFinding, fixing: String, checking: Boolean, onFix: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 4.dp, 16.dp, 4.dp),
        verticalAlignment = Alignment.Top) {
        BagIcon(if (f.ok) BagIcons.CheckCircle else BagIcons.XCircle, 18.dp,
            if (f.ok) BagColors.Brand else BagColors.Danger, true,
            Modifier.padding(top = 2.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(tr(f.name), fontSize = 14.sp)
            // Details show for failed findings, and for the one named "Внешний адрес" even when it
            // passed.
            if (f.detail.isNotEmpty() && (!f.ok || f.name == "Внешний адрес"))
                Text(f.detail, style = BagTypography.Hint)
            // The hint only appears for failed findings that carry one.
            if (!f.ok && f.fix.isNotEmpty())
                Text(tr(f.fix), color = BagColors.Warn, fontSize = 12.5.sp)
        }
        if (f.fixable) {
            // A spinner replaces the button for each finding whose action matches the fix in
            // progress; other buttons stay disabled until fixing is empty and no check runs.
            if (fixing == f.action) {
                Box(Modifier.padding(8.dp), contentAlignment = Alignment.TopStart) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = BagColors.Brand,
                        strokeWidth = 2.dp)
                }
            } else {
                BagTextButton(tr("Исправить"), onFix, fixing.isEmpty() && !checking)
            }
        }
    }
}
