package pro.zenridor.bag.presentation

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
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
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatBytesLeft
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.domain.safeLink
import pro.zenridor.bag.prefs.MemoryPrefsStore
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController
import pro.zenridor.bag.waitForText

/** The Home extras (free plan, subscription, app update, service notices, game mode) through [BagApp]. */
@OptIn(ExperimentalTestApi::class)
class HomeExtrasTest {

    private val gib = 1L shl 30

    private fun app(stub: CoreStub, steps: ComposeUiTest.() -> Unit) {
        val endpoint = stub.endpoint()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val tunnel = ApiTunnelController(BagApi(endpoint), endpoint, scope)
        try {
            // The program's window: 400 x 700 dp.
            runDesktopComposeUiTest(400, 700) {
                setContent { BagApp(tunnel, HomeViewModel(tunnel), UiPrefs(MemoryPrefsStore(), "ru"), BagLayout.Desktop) }
                steps()
            }
        } finally {
            scope.cancel()
        }
    }

    /** Signs an account in on the stand-in, then merges [json] into its state (`POST /stub/state`). */
    private fun stubState(stub: CoreStub, json: String = "{}") = runBlocking {
        val endpoint = stub.endpoint()
        for (body in listOf("""{"account": {"key": "amber anchor apple"}}""", json)) {
            val request = HttpRequest.newBuilder(URI("http://${endpoint.address()}/stub/state"))
                .header("X-Bag-Token", endpoint.token())
                .POST(HttpRequest.BodyPublishers.ofString(body)).build()
            val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
            assertEquals(200, response.statusCode(), response.body())
        }
    }

    private fun api(stub: CoreStub) = BagApi(stub.endpoint())

    // Status polls run every 2 s, so each wait allows several of them.
    private fun ComposeUiTest.waitForNoText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    @Test
    fun theFreePlanTurnsOnAndShowsWhatIsLeftAndItsTrialIsRefused() = CoreStub().use { stub ->
        // 4.5 of 5 GB used: past 80 %, so the nudge offers the trial the stand-in claims to have.
        stubState(stub, """{"free": {"usedBytes": ${gib * 9 / 2}, "trialAvailable": true, "trialDays": 3}}""")
        app(stub) {
            waitForText("Включить бесплатно: 5 ГБ в неделю")
            onNodeWithText("Включить бесплатно: 5 ГБ в неделю").performScrollTo().performClick()
            waitForText("Бесплатно: осталось ${formatBytesLeft(gib / 2)} из ${formatBytes(5 * gib)}")
            onNodeWithText("Попробовать 3 дня бесплатно").performScrollTo().performClick()
            waitForText(humanError("Пробный период недоступен"))
        }
    }

    @Test
    fun anExpiredSubscriptionAsksToRenew() = CoreStub().use { stub ->
        stubState(stub, """{"subscription": {"expire": "2020-01-01T00:00:00Z", "used": 0, "total": ${10 * gib}}}""")
        app(stub) {
            waitForText("Продлите её, чтобы подключаться.", substring = true)
            onNodeWithText("Продлить на сайте").assertExists()
            // The traffic bar is for a running subscription only.
            assertTrue(onAllNodesWithText("Трафик: осталось", substring = true).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aServerWithoutPostQuantumProtectionOffersToConnectWithoutIt() = CoreStub().use { stub ->
        stubState(stub, """{"free": {"active": true}, "settings": {"tunnel": {"pq": true}}}""")
        app(stub) {
            waitForText("Автоматически")
            onNodeWithText("Автоматически").performClick()
            waitForText("Нидерланды")
            onNodeWithText("Нидерланды").performClick()
            onNodeWithContentDescription("Подключить").performClick()
            waitForText("Квантовая защита сейчас недоступна. Подключиться без неё?")
            onNodeWithText("Подключиться без неё").performScrollTo().performClick()
            waitForText("Защищено")
        }
        assertFalse(runBlocking { api(stub).settings() }.tunnel!!.pq)
    }

    @Test
    fun anOfferedUpdateDownloadsAndInstalls() = CoreStub().use { stub ->
        stubState(stub)
        app(stub) {
            waitForText("Доступна новая версия 9.9.9.", substring = true)
            onNodeWithText("Обновить").performScrollTo().performClick()
            waitForText("Скачиваю обновление…", substring = true)
            // Once downloaded it installs on its own; the service then offers no update.
            waitUntil(timeoutMillis = 40_000) {
                listOf("Скачиваю обновление…", "9.9.9").all { onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isEmpty() }
            }
        }
        val status = runBlocking { api(stub).status() }
        assertEquals("9.9.9", status.version)
        assertNull(status.update)
    }

    @Test
    fun aRequiredUpdateHoldsHomeBackUntilLater() = CoreStub().use { stub ->
        stubState(stub, """{"update": {"required": true}}""")
        app(stub) {
            waitForText("Нужно обновить BAG")
            assertTrue(onAllNodesWithContentDescription("Подключить").fetchSemanticsNodes().isEmpty())
            onNodeWithText("Позже").performClick()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("Подключить").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aNoticeIsReadDismissedAndUndone() = CoreStub().use { stub ->
        stubState(stub)
        app(stub) {
            // Three unread notices: the bell counts them and Home shows the first.
            waitForText("3")
            waitForText("Добро пожаловать")
            onNodeWithContentDescription("Bell").performClick()
            waitForText("Плановые работы")
            // Opening the screen reads them.
            waitUntil(timeoutMillis = 10_000) { runBlocking { api(stub).notices().all { it.seen } } }
            onAllNodesWithContentDescription("CheckCircle").onFirst().performClick()
            onNodeWithText("Прочитанные").performClick()
            waitForText("Вернуть")
            assertTrue(runBlocking { api(stub).notices().first { it.id == "n1" }.dismissed })
            onNodeWithText("Вернуть").performClick()
            waitForText("Прочитанных нет")
            assertTrue(runBlocking { !api(stub).notices().first { it.id == "n1" }.dismissed })
            // Back on Home the bell has nothing unread.
            onNodeWithContentDescription("ChevronLeft").performClick()
            onNodeWithContentDescription("Bell").assertExists()
            waitForNoText("3")
        }
    }

    @Test
    fun readAllThenClearLeavesNoNotices() = CoreStub().use { stub ->
        stubState(stub)
        app(stub) {
            waitForText("Добро пожаловать")
            onNodeWithText("Все уведомления").performClick()
            onNodeWithText("Прочитать все").performClick()
            waitForText("Новых нет")
            onNodeWithText("Прочитанные").performClick()
            onNodeWithText("Очистить").performClick()
            onNodeWithText("Удалить").performClick()
            waitForText("Уведомлений пока нет")
        }
        assertTrue(runBlocking { api(stub).notices() }.isEmpty())
    }

    @Test
    fun aNoticeLinkOpensOnlyOnOurOwnSiteWhenPaymentLinksAreAllowed() {
        assertNull(safeLink("https://elsewhere.example/download", payAllowed = true))
        assertEquals("https://service.example/pricing", safeLink("https://service.example/pricing", payAllowed = true))
    }

    @Test
    fun theGameModeChipTurnsTheModeOffAndOnAndHomeShowsTheGame() = CoreStub().use { stub ->
        stubState(stub, """{"free": {"active": true}, "games": {"enabled": true}}""")
        app(stub) {
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("Подключить").fetchSemanticsNodes().isNotEmpty() }
            // On with the tunnel off, the mode reads on: one tap turns it off.
            onNodeWithText("Игровой режим").performScrollTo().performClick()
            waitUntil(timeoutMillis = 20_000) { !runBlocking { api(stub).games() }.enabled }
            onNodeWithContentDescription("Подключить").performClick()
            waitForText("Защищено")
            onNodeWithText("Игровой режим").performScrollTo().performClick()
            // The stand-in's first installed game runs once the mode is on.
            waitForText("cs2", substring = true)
        }
        assertTrue(runBlocking { api(stub).games() }.enabled)
    }

    private fun ComposeUiTest.connectAndOpenGames() {
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("Подключить").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Подключить").performClick()
        waitForText("Защищено")
        onNodeWithContentDescription("Settings").performClick()
        waitForText("Игры")
        onNodeWithText("Игры").performScrollTo().performClick()
        waitForText("Найдено игр: 2")
    }

    @Test
    fun theGamesScreenRescansAndTurnsTheModeOnAndHomeShowsTheGame() = CoreStub().use { stub ->
        stubState(stub, """{"free": {"active": true}}""")
        app(stub) {
            connectAndOpenGames()
            // cs2 plays in DE, SE and FI, where the service has servers.
            waitForText("Сервер: Германия, Швеция", substring = true)
            onNodeWithText("Обновить").performClick()
            waitForText("Список обновлён · найдено игр: 2")
            onNodeWithText("Выключен").performClick()
            waitForText("Включён")
            onNodeWithContentDescription("ChevronLeft").performClick()
            onNodeWithContentDescription("ChevronLeft").performClick()
            waitForText("cs2", substring = true)
        }
    }

    @Test
    fun aGameWithServersInRussiaOffersToRouteRussianSitesDirect() = CoreStub().use { stub ->
        stubState(stub, """{"free": {"active": true}}""")
        app(stub) {
            connectAndOpenGames()
            waitForText("Minecraft: серверы в России", substring = true)
            onNodeWithText("Включить").performScrollTo().performClick()
            waitForNoText("Minecraft: серверы в России", substring = true)
        }
        val split = runBlocking { api(stub).split() }
        assertTrue(split.enabled && split.russiaDirect)
    }
}
