package pro.zenridor.bag.presentation.diagnostics

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.CoreStub
import pro.zenridor.bag.platform.DesktopDevice
import pro.zenridor.bag.signedInApp
import pro.zenridor.bag.waitForText
import pro.zenridor.bag.waitUntilGone

/** The crash notice on Home, through [pro.zenridor.bag.presentation.BagApp] as Main composes it with [DesktopDevice]. */
@OptIn(ExperimentalTestApi::class)
class CrashReportTest {

    private val notice = "В прошлый раз приложение закрылось с ошибкой. Отправьте отчёт, чтобы мы её исправили."


    @Test
    fun aCrashTraceSavedByTheHandlerIsOfferedOnHomeAndSent() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            DesktopDevice.installCrashHandler()
            thread(name = "ui-test") { error("boom") }.join()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        try {
            signedInApp(device = DesktopDevice) { _, _, _ ->
                waitForText(notice)
                onNodeWithText("Отправить отчёт").performClick()
                // The notice reads "sending" meanwhile and goes once the core took the report.
                waitUntil(timeoutMillis = 20_000) {
                    onAllNodesWithText(notice).fetchSemanticsNodes().isEmpty() &&
                        onAllNodesWithText("Отправляю отчёт…").fetchSemanticsNodes().isEmpty()
                }
                assertNull(DesktopDevice.uiCrash())
            }
        } finally {
            DesktopDevice.clearUiCrash()
        }
    }

    @Test
    fun aCoreCrashIsOfferedAndNotSentWhenDeclined() = signedInApp(device = DesktopDevice) { stub, api, _ ->
        stub.state("""{"crashed": true}""")
        waitForText(notice)
        onNodeWithText("Не отправлять").performClick()
        waitUntilGone(notice)
        waitUntil(timeoutMillis = 20_000) { !runBlocking { api.status().crashed } }
    }
}
