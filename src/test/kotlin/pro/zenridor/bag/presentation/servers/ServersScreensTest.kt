package pro.zenridor.bag.presentation.servers

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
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
import pro.zenridor.bag.presentation.own.socksURL
import pro.zenridor.bag.presentation.settings.SettingsUi
import pro.zenridor.bag.tunnel.ApiTunnelController
import pro.zenridor.bag.openFromSettings
import pro.zenridor.bag.waitForText
import pro.zenridor.bag.waitUntilGone

/** Servers, the list refresh, own servers, multihop and imported configs through [BagApp]. */
@OptIn(ExperimentalTestApi::class)
class ServersScreensTest {

    /** Signs in to the stand-in ([free] turns its free plan on) and shows Home. */
    private fun app(stub: CoreStub, free: Boolean = false, prefs: UiPrefs = UiPrefs(MemoryPrefsStore(), "ru"), steps: ComposeUiTest.(BagApi) -> Unit) {
        val api = BagApi(stub.endpoint())
        runBlocking {
            api.loginKey(api.signupAnon())
            if (free) api.activateFree()
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val tunnel = ApiTunnelController(BagApi(stub.endpoint()), stub.endpoint(), scope)
        try {
            // The program's window: 400 x 700 dp.
            runDesktopComposeUiTest(400, 700) {
                setContent { BagApp(controller = tunnel, game = HomeViewModel(tunnel), prefs = prefs, deviceClass = BagLayout.Desktop) }
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("Подключить").fetchSemanticsNodes().isNotEmpty() }
                steps(api)
            }
        } finally {
            scope.cancel()
        }
    }

    /** The pings the list shows, top to bottom. */
    private fun ComposeUiTest.latencies(): List<Int> =
        onAllNodesWithText(" ms", substring = true, useUnmergedTree = true).fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }
            .map { it.config[SemanticsProperties.Text].joinToString("").removeSuffix(" ms").toInt() }

    @Test
    fun aPickedCountryIsConnectedAndAServerPickedWhileConnectedSwitchesTheTunnel() = CoreStub().use { stub ->
        val prefs = UiPrefs(MemoryPrefsStore(), "ru")
        app(stub, free = true, prefs = prefs) { api ->
            onNodeWithText("Автоматически").performClick()
            waitForText("Германия")
            onNodeWithText("Германия").performClick()
            waitForText("Выбрать страну")
            onNodeWithContentDescription("Подключить").performClick()
            waitUntil(timeoutMillis = 20_000) { runBlocking { api.status().profile } == "\uD83C\uDDE9\uD83C\uDDEA Frankfurt" }
            // With the advanced list a country opens to its servers.
            prefs.chooseAdvanced(true)
            waitForText("Сменить страну")
            onNodeWithText("Сменить страну").performClick()
            waitForText("Швеция")
            onNodeWithText("Швеция").performClick()
            onNodeWithText("Швеция 2").performClick()
            waitUntil(timeoutMillis = 20_000) { runBlocking { api.status().profile } == "\uD83C\uDDF8\uD83C\uDDEA Stockholm 2" }
            waitForText("Защищено")
        }
    }

    @Test
    fun aPingCheckFillsTheLatenciesAndSortsTheCountries() = CoreStub().use { stub ->
        app(stub) {
            onNodeWithText("Автоматически").performClick()
            waitForText("Германия")
            assertEquals(0, onAllNodesWithText(" ms", substring = true).fetchSemanticsNodes().size)
            onNodeWithText("Проверить пинг").performClick()
            // Every country gets its best ping, and the list is then ordered by it.
            waitUntil(timeoutMillis = 20_000) { latencies().let { it.size == 5 && it == it.sorted() } }
        }
    }

    @Test
    fun theRefreshButtonReloadsTheListAndTellsHowManyServersCameBack() = CoreStub().use { stub ->
        app(stub) { api ->
            onNodeWithText("Автоматически").performClick()
            waitForText("Германия")
            // A config added behind the window's back shows up only after a reload.
            runBlocking { api.importProfile("Офис", "[Interface]\nPrivateKey = a\n[Peer]\nPublicKey = b\nEndpoint = office.example:51820") }
            onNodeWithText("Refresh").performClick()
            waitForText("Список обновлён · 7 серверов")
            // The new config is listed as one of the user's own connections.
            waitForText("Офис")
        }
    }

    @Test
    fun anOwnServerShowsItsSocksDetailsAndConnects() = CoreStub().use { stub ->
        app(stub, free = true) { api ->
            val socks = runBlocking { api.ownServers() }.single().socks!!
            waitForText("Мой сервер")
            onNodeWithText("Мой сервер").performClick()
            waitForText("SOCKS5")
            assertEquals(2, onAllNodesWithText("own1.nodes.example").fetchSemanticsNodes().size)
            onNodeWithText("1080").assertExists()
            onNodeWithText("bag").assertExists()
            onNodeWithText("••••••••").performClick()
            onNodeWithText(socks.password).assertExists()
            onNodeWithText("Подключиться").performClick()
            waitUntil(timeoutMillis = 20_000) { runBlocking { api.status().pick } == "own:101" }
            waitForText("Подключён")
        }
    }

    @Test
    fun theSocksUrlEncodesALoginInCyrillicAndAnEmojiInThePasswordByteByByte() {
        assertEquals(
            "socks5://%D0%B3%D0%BE%D1%81%D1%82%D1%8C:p%40ss%F0%9F%94%91@own1.nodes.example:1080",
            socksURL("own1.nodes.example", 1080, "гость", "p@ss\uD83D\uDD11"),
        )
    }

    @Test
    fun theMultihopModeIsSavedAndShownAgain() = CoreStub().use { stub ->
        app(stub) { api ->
            openFromSettings("Многократный переход", advanced = true)
            waitForText("Всегда")
            onNodeWithText("Всегда").performClick()
            waitUntil(timeoutMillis = 20_000) { runBlocking { api.settings().tunnel?.multihop } == "always" }
            waitForText("СЕРВЕР ВХОДА")
            onNodeWithText("ChevronLeft").performClick()
            waitForText("Подключаться при запуске")
            onNode(hasScrollAction()).performScrollToNode(hasText("Многократный переход"))
            onNodeWithText("Многократный переход").performClick()
            waitForText("Устройство  ›  вход  ›  выход  ›  интернет")
        }
    }

    @Test
    fun anImportedConfigIsListedAndRemovedAndTextThatIsNoConfigIsRefused() = CoreStub().use { stub ->
        app(stub) { api ->
            openFromSettings("Мои подключения", advanced = true)
            waitForText("ДОБАВИТЬ")
            onAllNodes(hasSetTextAction()).onFirst().performTextInput("hello")
            onNodeWithText("Добавить").performClick()
            waitForText("Это не похоже на конфиг WireGuard/AmneziaWG: нужны секции [Interface] и [Peer]")
            onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
            onAllNodes(hasSetTextAction()).onFirst().performTextInput("[Interface]\nPrivateKey = a\nJc = 4\n[Peer]\nPublicKey = b\nEndpoint = office.example:51820")
            // Unnamed, it is listed under the name the screen suggests: the endpoint's host.
            onNodeWithText("Добавить").performClick()
            waitForText("Добавлено: office.example")
            waitForText("office.example")
            // Jc marks an AmneziaWG config.
            waitForText("AWG")
            // The account's own server is no imported config: this is the only one to delete.
            onNodeWithText("Trash").performScrollTo().performClick()
            onNodeWithText("Удалить").performScrollTo().performClick()
            waitUntilGone("AWG")
            assertEquals(emptyList(), runBlocking { api.profiles() }.filter { it.name == "office.example" })
        }
    }
}
