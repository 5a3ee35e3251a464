package pro.zenridor.bag.presentation.diagnostics

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.CoreStub
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.platform.DesktopDevice
import pro.zenridor.bag.prefs.MemoryPrefsStore
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.BagApp
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController

/** The crash notice on Home, through [BagApp] as Main composes it with [DesktopDevice]. */
@OptIn(ExperimentalTestApi::class)
class CrashReportTest {

    private val notice = "В прошлый раз приложение закрылось с ошибкой. Отправьте отчёт, чтобы мы её исправили."

    private fun home(stub: CoreStub, steps: ComposeUiTest.(BagApi) -> Unit) {
        val api = BagApi(stub.endpoint())
        runBlocking { api.loginKey(api.signupAnon()) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val tunnel = ApiTunnelController(BagApi(stub.endpoint()), stub.endpoint(), scope)
        try {
            runComposeUiTest {
                setContent {
                    BagApp(controller = tunnel, game = HomeViewModel(tunnel), prefs = UiPrefs(MemoryPrefsStore(), "ru"),
                        deviceClass = BagLayout.Desktop, device = DesktopDevice)
                }
                steps(api)
            }
        } finally {
            scope.cancel()
            DesktopDevice.clearUiCrash()
        }
    }

    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Sets part of the stand-in's state through its test-only control path. */
    private fun CoreStub.state(json: String) {
        val token = File(System.getenv("XDG_CONFIG_HOME"), "bag/ui-token").readText().trim()
        val c = URI("http://127.0.0.1:$port/stub/state").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Bag-Token", token)
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        check(c.responseCode == 200) { "stub state: ${c.responseCode}" }
    }

    @Test
    fun aCrashTraceSavedByTheHandlerIsOfferedOnHomeAndSent() = CoreStub().use { stub ->
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            DesktopDevice.installCrashHandler()
            thread(name = "ui-test") { error("boom") }.join()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        home(stub) {
            waitForText(notice)
            onNodeWithText("Отправить отчёт").performClick()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(notice).fetchSemanticsNodes().isEmpty() }
            // Cleared only once the core took the report.
            assertNull(DesktopDevice.uiCrash())
        }
    }

    @Test
    fun aCoreCrashIsOfferedAndNotSentWhenDeclined() = CoreStub().use { stub ->
        stub.state("""{"crashed": true}""")
        home(stub) { api ->
            waitForText(notice)
            onNodeWithText("Не отправлять").performClick()
            waitUntil(timeoutMillis = 20_000) { !runBlocking { api.status().crashed } }
            assertTrue(onAllNodesWithText(notice).fetchSemanticsNodes().isEmpty())
        }
    }
}
