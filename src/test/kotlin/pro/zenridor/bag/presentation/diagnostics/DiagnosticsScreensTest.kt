package pro.zenridor.bag.presentation.diagnostics

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.CoreStub
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.openFromSettings
import pro.zenridor.bag.signedInApp
import pro.zenridor.bag.waitForText
import pro.zenridor.bag.waitUntilGone

/** Check and fix, connections, journal, bug report and support, opened from Settings through [BagApp]. */
@OptIn(ExperimentalTestApi::class)
class DiagnosticsScreensTest {

    /** The program signed in to a fresh stand-in, with the Settings row [row] opened. */
    private fun open(row: String, steps: ComposeUiTest.(CoreStub, BagApi) -> Unit) = signedInApp { stub, api, _ ->
        openFromSettings(row)
        steps(stub, api)
    }

    /** The free plan on and the tunnel up, so the stand-in records visits at each status read. */
    private fun connected(api: BagApi) = runBlocking {
        api.activateFree()
        api.connect(null)
        repeat(6) { api.status() }
    }

    private fun ComposeUiTest.type(text: String) = onNode(hasSetTextAction()).performTextInput(text)


    @Test
    fun theCheckFindsNoPlanAndItsFixTurnsTheFreePlanOn() = open("Проверить и починить") { _, api ->
        waitForText("Исправить")
        onNodeWithText("Исправить").performClick()
        waitForText("Подписка: исправлено")
        assertTrue(runBlocking { api.freePlan().active })
    }

    @Test
    fun aFixOnAStaleReportRunsTheCheckAgainAndTheNextFixApplies() = open("Проверить и починить") { stub, api ->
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

    @Test
    fun connectionsShowTheTunnelOffThenTheLiveListOnceConnected() = open("Активные подключения") { _, api ->
        waitForText("Туннель выключен — подключений через него нет")
        connected(api)
        waitForText("Соединений:", substring = true)
    }

    @Test
    fun theJournalGroupsBySiteSearchesCopiesAndClears() = open("Журнал") { _, api ->
        waitForText("Пока пусто: здесь появятся сайты, которые открываются через туннель")
        connected(api)
        runBlocking { api.disconnect() }
        // mail.example.ru and news.example.ru stand under one site.
        waitForText("example.ru")
        type("github")
        waitUntilGone("example.ru")
        onAllNodesWithText("github.com")[1].performClick()
        waitForText("Скопировано: github.com", substring = true)
        onNodeWithText("Trash").performClick()
        waitForText("Ничего не нашлось")
    }

    @Test
    fun aBugReportIsSentAndNumbered() = open("Сообщить о проблеме") { _, _ ->
        waitForText("Что случилось")
        onNodeWithText("Отправить").assertIsNotEnabled()
        onAllNodes(hasSetTextAction())[0].performTextInput("Не открывается сайт")
        onNodeWithText("Отправить").performClick()
        waitForText("Отправлено. Номер обращения: BR-0001. Спасибо!")
    }

    @Test
    fun aRefusedBugReportOffersItsTextToCopy() = open("Сообщить о проблеме") { stub, _ ->
        waitForText("Что случилось")
        stub.state("""{"network": ""}""")
        onAllNodes(hasSetTextAction())[0].performTextInput("Не открывается сайт")
        onNodeWithText("Отправить").performClick()
        waitForText("Сайт не принял отчёт. Скопируйте его и отправьте в поддержку.")
        onNodeWithText("Скопировать отчёт").performClick()
        waitForText("Скопировано")
    }

    @Test
    fun supportAnswersAMessageAndGivesACode() = open("Чат с поддержкой") { _, _ ->
        waitForText("Опишите вопрос или проблему — ответим в ближайшее время.")
        type("Не работает YouTube")
        onNodeWithText("Отправить").performClick()
        waitForText("Получили ваше сообщение «Не работает YouTube». Разбираемся и скоро ответим.")
        onNodeWithText("Код для поддержки в Telegram").performClick()
        waitForText("действует 10 мин", substring = true)
    }

    @Test
    fun sendingTooOftenIsRefusedAndTheDraftComesBack() = open("Чат с поддержкой") { _, _ ->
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
