package pro.zenridor.bag.presentation.diagnostics

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.CoreStub
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.prefs.MemoryPrefsStore
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.BagApp
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Check and fix, connections, journal, bug report and support, opened from Settings through [BagApp]. */
@OptIn(ExperimentalTestApi::class)
class DiagnosticsScreensTest {

    /** Signs in to the stand-in, composes the program and opens the Settings row [row]. */
    private fun open(stub: CoreStub, row: String, steps: ComposeUiTest.(BagApi) -> Unit) {
        val api = BagApi(stub.endpoint())
        runBlocking { api.loginKey(api.signupAnon()) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val tunnel = ApiTunnelController(BagApi(stub.endpoint()), stub.endpoint(), scope)
        try {
            runComposeUiTest {
                setContent { BagApp(controller = tunnel, game = HomeViewModel(tunnel), prefs = UiPrefs(MemoryPrefsStore(), "ru"), deviceClass = BagLayout.Desktop) }
                waitForText("Settings")
                onNodeWithText("Settings").performClick()
                waitForText("Подключаться при запуске")
                onNode(hasScrollAction()).performScrollToNode(hasText(row))
                onNodeWithText(row).performClick()
                steps(api)
            }
        } finally {
            scope.cancel()
        }
    }

    /** The free plan on and the tunnel up, so the stand-in records visits at each status read. */
    private fun connected(api: BagApi) = runBlocking {
        api.activateFree()
        api.connect(null)
        repeat(6) { api.status() }
    }

    // Status polls run every 2 s and the journal reads every 3 s, so waits allow several.
    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.type(text: String) = onNode(hasSetTextAction()).performTextInput(text)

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
    fun theCheckFindsNoPlanAndItsFixTurnsTheFreePlanOn() = CoreStub().use { stub ->
        open(stub, "Проверить и починить") { api ->
            waitForText("Исправить")
            onNodeWithText("Исправить").performClick()
            waitForText("Подписка: исправлено")
            assertTrue(runBlocking { api.freePlan().active })
        }
    }

    @Test
    fun aFixOnAStaleReportRunsTheCheckAgainAndTheNextFixApplies() = CoreStub().use { stub ->
        open(stub, "Проверить и починить") { api ->
            waitForText("Исправить")
            // Any change in the core moves its epoch past the one of the report on screen (409).
            stub.state("""{"pingMs": 1}""")
            // The stale fix is refused and the check runs again; only a fix sent with the new
            // report's epoch applies, and none of the refusals shows as an error.
            waitUntil(timeoutMillis = 30_000) {
                onAllNodesWithText("Подписка: исправлено").fetchSemanticsNodes().isNotEmpty().also { done ->
                    if (!done) onAllNodes(hasText("Исправить") and isEnabled()).fetchSemanticsNodes().firstOrNull()
                        ?.let { onNode(hasText("Исправить") and isEnabled()).performClick() }
                }
            }
            assertTrue(onAllNodesWithText("Состояние изменилось с прошлой проверки", substring = true).fetchSemanticsNodes().isEmpty())
            assertTrue(runBlocking { api.freePlan().active })
        }
    }

    @Test
    fun connectionsShowTheTunnelOffThenTheLiveListOnceConnected() = CoreStub().use { stub ->
        open(stub, "Активные подключения") { api ->
            waitForText("Туннель выключен — подключений через него нет")
            connected(api)
            waitForText("Соединений:", substring = true)
        }
    }

    @Test
    fun theJournalGroupsBySiteSearchesCopiesAndClears() = CoreStub().use { stub ->
        open(stub, "Журнал") { api ->
            waitForText("Пока пусто: здесь появятся сайты, которые открываются через туннель")
            connected(api)
            runBlocking { api.disconnect() }
            // mail.example.ru and news.example.ru stand under one site.
            waitForText("example.ru")
            type("github")
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("example.ru").fetchSemanticsNodes().isEmpty() }
            onAllNodesWithText("github.com")[1].performClick()
            waitForText("Скопировано: github.com", substring = true)
            onNodeWithText("Trash").performClick()
            waitForText("Ничего не нашлось")
        }
    }

    @Test
    fun aBugReportIsSentAndNumbered() = CoreStub().use { stub ->
        open(stub, "Сообщить о проблеме") {
            waitForText("Что случилось")
            onNodeWithText("Отправить").assertIsNotEnabled()
            onAllNodes(hasSetTextAction())[0].performTextInput("Не открывается сайт")
            onNodeWithText("Отправить").performClick()
            waitForText("Отправлено. Номер обращения: BR-0001. Спасибо!")
        }
    }

    @Test
    fun aRefusedBugReportOffersItsTextToCopy() = CoreStub().use { stub ->
        open(stub, "Сообщить о проблеме") {
            waitForText("Что случилось")
            stub.state("""{"network": ""}""")
            onAllNodes(hasSetTextAction())[0].performTextInput("Не открывается сайт")
            onNodeWithText("Отправить").performClick()
            waitForText("Сайт не принял отчёт. Скопируйте его и отправьте в поддержку.")
            onNodeWithText("Скопировать отчёт").performClick()
            waitForText("Скопировано")
        }
    }

    @Test
    fun supportAnswersAMessageAndGivesACode() = CoreStub().use { stub ->
        open(stub, "Чат с поддержкой") {
            waitForText("Опишите вопрос или проблему — ответим в ближайшее время.")
            type("Не работает YouTube")
            onNodeWithText("Отправить").performClick()
            waitForText("Получили ваше сообщение «Не работает YouTube». Разбираемся и скоро ответим.")
            onNodeWithText("Код для поддержки в Telegram").performClick()
            waitForText("действует 10 мин", substring = true)
        }
    }

    @Test
    fun sendingTooOftenIsRefusedAndTheDraftComesBack() = CoreStub().use { stub ->
        open(stub, "Чат с поддержкой") {
            waitForText("Опишите вопрос или проблему — ответим в ближайшее время.")
            // The stand-in takes three messages in ten seconds.
            for (n in 1..4) {
                type("Вопрос $n")
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Отправить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Отправить").performClick()
                if (n < 4) waitForText("Вопрос $n")
            }
            waitForText("Слишком часто. Подождите минуту.")
            waitForText("Вопрос 4")
            assertFalse(onAllNodesWithText("Вопрос 4").fetchSemanticsNodes().size > 1)
        }
    }
}
