package pro.zenridor.bag.presentation

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.CoreStub
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.splash.SplashOverlay
import pro.zenridor.bag.platform.DesktopCoreEndpoint
import pro.zenridor.bag.prefs.MemoryPrefsStore
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController
import pro.zenridor.bag.tunnel.CoreEndpoint
import pro.zenridor.bag.waitForText

/** The program through [BagApp] as Main composes it, against the core stand-in. */
@OptIn(ExperimentalTestApi::class)
class BagAppTest {

    private fun app(endpoint: CoreEndpoint, steps: ComposeUiTest.() -> Unit) {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val tunnel = ApiTunnelController(BagApi(endpoint), endpoint, scope)
        val home = HomeViewModel(tunnel)
        val prefs = UiPrefs(MemoryPrefsStore(), "ru")
        try {
            runComposeUiTest {
                setContent { BagApp(controller = tunnel, game = home, prefs = prefs, deviceClass = BagLayout.Desktop) }
                steps()
            }
        } finally {
            scope.cancel()
        }
    }

    /** A stand-in with an account signed in; [free] turns its free plan on. */
    private fun signedIn(stub: CoreStub, free: Boolean) = runBlocking {
        val api = BagApi(stub.endpoint())
        api.loginKey(api.signupAnon())
        if (free) api.activateFree()
    }

    // Status polls run every 2 s, so each wait allows several of them.
    private fun ComposeUiTest.waitForButton(description: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aNewUserSignsInWithAMailCode() = CoreStub().use { stub ->
        app(stub.endpoint()) {
            waitForText("Получить код")
            onNode(hasSetTextAction()).performTextInput("new@example.com")
            onNodeWithText("Получить код").performClick()
            waitForText("Введите код")
            val code = assertNotNull(stub.mailCode("new@example.com"))
            onNode(hasSetTextAction()).performTextInput(code)
            waitForButton("Подключить")
        }
    }

    @Test
    fun anEmptyMailCannotAskForACodeAndAWrongCodeIsRefused() = CoreStub().use { stub ->
        app(stub.endpoint()) {
            waitForText("Получить код")
            onNodeWithText("Получить код").assertIsNotEnabled()
            onNode(hasSetTextAction()).performTextInput("new@example.com")
            onNodeWithText("Получить код").performClick()
            waitForText("Введите код")
            val code = assertNotNull(stub.mailCode("new@example.com"))
            onNode(hasSetTextAction()).performTextInput(if (code == "000000") "111111" else "000000")
            waitForText("Код не подошёл")
        }
    }

    @Test
    fun aNewUserSignsUpWithAnAnonymousKey() = CoreStub().use { stub ->
        app(stub.endpoint()) {
            waitForText("Войти без почты (ключ из 12 слов)")
            onNodeWithText("Войти без почты (ключ из 12 слов)").performClick()
            onNodeWithText("Я понимаю: потеряю ключ — потеряю аккаунт").performClick()
            onNodeWithText("Создать ключ доступа").performClick()
            waitForText("Ключ сохранён")
            onNodeWithText("Ключ сохранён").performClick()
            onNodeWithText("Войти").performClick()
            waitForButton("Подключить")
        }
    }

    @Test
    fun withoutAPlanThePowerButtonTellsThereIsNoSubscription() = CoreStub().use { stub ->
        signedIn(stub, free = false)
        app(stub.endpoint()) {
            waitForButton("Подключить")
            onNodeWithContentDescription("Подключить").performClick()
            waitForText("Подписки нет. Бесплатный тариф — на главном экране, платный — на сайте.")
        }
    }

    @Test
    fun withTheFreePlanThePowerButtonConnectsAndDisconnects() = CoreStub().use { stub ->
        signedIn(stub, free = true)
        app(stub.endpoint()) {
            waitForButton("Подключить")
            onNodeWithContentDescription("Подключить").performClick()
            waitForText("Защищено")
            onNodeWithContentDescription("Отключить").performClick()
            waitForText("Отключено")
        }
    }

    @Test
    fun anUnreachableCoreShowsTheTroubleScreen() {
        val closed = ServerSocket(0).use { it.localPort }
        app(DesktopCoreEndpoint("127.0.0.1:$closed")) {
            waitForText("Повторить")
        }
    }

    @Test
    fun theSplashEndsWhenFramesComeThirtyTimesASecond() {
        var done = false
        val scene = ImageComposeScene(200, 350) {
            SplashOverlay(ColorPainter(Color.Black), onReveal = {}, onDone = { done = true })
        }
        var nanos = 0L
        while (!done && nanos < 20_000_000_000L) { scene.render(nanos); nanos += 33_000_000L }
        scene.close()
        assertTrue(done)
    }
}
