package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.domain.nowEpochMillis
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

// Crash notice: "send report" marks the notice busy and reports the crash in the background.
private fun crashNoticeOnSend(
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    uiCrash: String?,
    device: DevicePermissions,
    doneDelegate: MutableState<Boolean>,
) {
    crashNoticeSetBusy(busyDelegate, true)
    scope.launch { crashNoticeReport(tunnel, uiCrash, device, doneDelegate, busyDelegate) }
}

// Crash notice: "dismiss" clears the local crash marker at once and tells the server in the background.
private fun crashNoticeOnDismiss(
    device: DevicePermissions,
    scope: CoroutineScope,
    doneDelegate: MutableState<Boolean>,
    tunnel: ApiTunnelController,
) {
    // This is cleared before the server call, so the dismissal holds even when that call fails.
    device.clearUiCrash()
    crashNoticeSetDone(doneDelegate, true)
    scope.launch { crashNoticeDismiss(tunnel) }
}

// Free-plan nudge: the primary action starts a trial, or records the response for a non-trial stage.
private fun freeNudgeOnAccept(
    trial: Boolean,
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    tunnel: ApiTunnelController,
    stage: String,
) {
    // This drops repeat taps while a trial request is running. The non-trial path never sets busy.
    if (freeNudgeIsBusy(busyDelegate)) return
    if (trial) {
        freeNudgeSetBusy(busyDelegate, true)
        freeNudgeSetError(errorDelegate, null)
        scope.launch { freeNudgeTrial(tunnel, stage, errorDelegate, busyDelegate) }
    } else {
        scope.launch { freeNudgeOther(tunnel, stage) }
    }
}

// Free-plan nudge: "later" records the snooze and hides the stage locally for one day (when out) or one week.
private fun freeNudgeOnLater(
    scope: CoroutineScope,
    prefs: UiPrefs,
    stage: String,
    out: Boolean,
    tunnel: ApiTunnelController,
) {
    scope.launch { freeNudgeSnooze(tunnel, stage) }
    // The hide-until time is now plus 86,400,000 ms (one day) when out, else 604,800,000 ms (seven
    // days). It is written at once, whatever the server call returns.
    prefs.snoozeNudge(stage, nowEpochMillis() + if (out) 86_400_000L else 604_800_000L)
}

// Free-plan card: activation marks the card busy, clears the last error and activates in the background.
private fun freePlanCardOnActivate(
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    tunnel: ApiTunnelController,
    planDelegate: MutableState<com.zenridor.vpn.api.FreePlanInfo?>,
) {
    freePlanCardSetBusy(busyDelegate, true)
    freePlanCardSetError(errorDelegate, null)
    scope.launch { freePlanActivate(tunnel, planDelegate, errorDelegate, busyDelegate) }
}

private suspend fun crashNoticeReport(
    tunnel: ApiTunnelController,
    uiCrash: String?,
    device: DevicePermissions,
    doneDelegate: MutableState<Boolean>,
    busyDelegate: MutableState<Boolean>,
) {
    // Any thrown failure counts as not sent; a null crash text is sent as an empty string.
    val ok = runCatching { tunnel.reportUiCrash(uiCrash.orEmpty()) }.getOrDefault(false)
    // The local marker is kept unless the server accepted the report, so a failed send leaves the
    // notice to be tried again.
    if (ok) device.clearUiCrash()
    crashNoticeSetDone(doneDelegate, ok)
    crashNoticeSetBusy(busyDelegate, false)
}

private suspend fun crashNoticeDismiss(tunnel: ApiTunnelController) {
    runCatching { tunnel.dismissUiCrash() }
}

private suspend fun freeNudgeTrial(
    tunnel: ApiTunnelController,
    stage: String,
    errorDelegate: MutableState<String?>,
    busyDelegate: MutableState<Boolean>,
) {
    // A thrown failure becomes "error", and any result other than "ok" or "rate_limited" gets the
    // generic message.
    val r = runCatching { tunnel.nudgeTrial(stage) }.getOrDefault("error")
    when {
        r == "ok" -> freeNudgeSetBusy(busyDelegate, false)
        r == "rate_limited" -> {
            freeNudgeSetError(errorDelegate, "Try again in a moment.")
            freeNudgeSetBusy(busyDelegate, false)
        }
        else -> {
            freeNudgeSetError(errorDelegate, "Couldn't start the trial. Try again.")
            freeNudgeSetBusy(busyDelegate, false)
        }
    }
}

private suspend fun freeNudgeOther(
    tunnel: ApiTunnelController,
    stage: String,
) {
    runCatching { tunnel.nudgeResponse(stage, "declined") }
}

private suspend fun freeNudgeSnooze(
    tunnel: ApiTunnelController,
    stage: String,
) {
    runCatching { tunnel.nudgeResponse(stage, "snoozed") }
}

private suspend fun freePlanActivate(
    tunnel: ApiTunnelController,
    planDelegate: MutableState<com.zenridor.vpn.api.FreePlanInfo?>,
    errorDelegate: MutableState<String?>,
    busyDelegate: MutableState<Boolean>,
) {
    // An exception and a null result both show the error and leave the current plan as it is.
    val info = runCatching { tunnel.freePlanActivate() }.getOrNull()
    if (info != null) {
        planDelegate.value = info
    } else {
        freePlanCardSetError(errorDelegate, "Couldn't activate the free plan. Try again.")
    }
    // Busy is cleared on success and on failure alike.
    freePlanCardSetBusy(busyDelegate, false)
}
