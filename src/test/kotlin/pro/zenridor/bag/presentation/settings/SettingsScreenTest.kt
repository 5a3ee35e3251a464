/*
 * These tests drive the Settings screen end to end through BagApp against a CoreStub. Each test
 * goes through settings, which signs in a new anonymous account over BagApi, composes the app with
 * its own ApiTunnelController, opens Settings and then hands the signed-in BagApi to the test's
 * steps. The steps act through the UI and then poll the core through that BagApi, or read UiPrefs,
 * until the change shows up. This checks what was stored, not only what is drawn. Cleanup cancels
 * the controller's scope and sets L10n.lang back to "ru", so a language switch does not leak into
 * later tests.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.CoreStub
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.prefs.JsonFilePrefsStore
import pro.zenridor.bag.prefs.MemoryPrefsStore
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.BagApp
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController
import pro.zenridor.bag.waitForText

/** The Settings screen through [BagApp], signed in to the core stand-in. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {

    /**
     * The default prefs live only in memory, with "ru" as the language. Tests that need the
     * choices to outlast the composition pass their own UiPrefs.
     */
    private fun settings(stub: CoreStub, prefs: UiPrefs = UiPrefs(MemoryPrefsStore(), "ru"), steps: ComposeUiTest.(BagApi) -> Unit) {
        val api = BagApi(stub.endpoint())
        // The key from signupAnon is logged in before anything is composed, so the account exists
        // by the time the app first polls.
        runBlocking { api.loginKey(api.signupAnon()) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The controller gets its own BagApi on the same endpoint, apart from the api passed to
        // the steps. UI traffic and test checks therefore go through separate clients.
        val tunnel = ApiTunnelController(BagApi(stub.endpoint()), stub.endpoint(), scope)
        try {
            runComposeUiTest {
                setContent { BagApp(controller = tunnel, game = HomeViewModel(tunnel), prefs = prefs, deviceClass = BagLayout.Desktop) }
                waitForText("Settings")
                onNodeWithText("Settings").performClick()
                // Waiting for the auto-connect row ensures the screen has loaded its settings
                // before any step runs.
                waitForText("Подключаться при запуске")
                steps(api)
            }
        } finally {
            // This runs in finally, so a failed test still stops the controller's coroutines and
            // restores the language.
            scope.cancel()
            L10n.lang = "ru"
        }
    }

    // Status polls run every 2 s and the screen reloads after each write, so waits allow several.
    private fun ComposeUiTest.scrollTo(text: String) {
        // onNode needs exactly one scrollable node on screen. With two scroll containers this
        // lookup fails.
        onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }


    @Test
    fun aTunnelSwitchIsSavedAndShownAgainAfterReopening() = CoreStub().use { stub ->
        settings(stub) { api ->
            onNodeWithText("Подключаться при запуске").performClick()
            // The click writes through the app, while the check reads autoConnect straight from
            // the core until it turns true.
            waitUntil(timeoutMillis = 20_000) { runBlocking { api.settings().autoConnect } }
            // Leaving Settings and opening it again makes the screen load the switch from the
            // core, rather than keep the local state of the click.
            onNodeWithText("ChevronLeft").performClick()
            waitForText("Settings")
            onNodeWithText("Settings").performClick()
            waitForText("Подключаться при запуске")
            // The toggle is found as the child of the labelled row, and it must be on after the
            // reload.
            onNode(isToggleable() and hasParent(hasText("Подключаться при запуске"))).assertIsOn()
        }
    }

    @Test
    fun themeAndLanguageSwitchAndLastInTheStore() = CoreStub().use { stub ->
        val file = File(createTempDirectory("prefs").toFile(), "ui.json")
        // The prefs are backed by a JSON file in a fresh temp directory, so they can be read again
        // after the UI is gone.
        settings(stub, UiPrefs(JsonFilePrefsStore(file), "ru")) {
            scrollTo("Язык")
            onNodeWithText("Язык").performClick()
            onNodeWithText("English").performClick()
            // The "Language" label only appears once the UI has switched to English, and the later
            // labels are looked up in English.
            waitForText("Language")
            scrollTo("Theme")
            onNodeWithText("Theme").performClick()
            onNodeWithText("Night").performClick()
        }
        // A second UiPrefs over the same file proves the choices reached the file, not just the
        // first instance's memory.
        val again = UiPrefs(JsonFilePrefsStore(file), "ru")
        // Comparing a Pair reports both values in one assertion.
        assertEquals("en" to "night", again.language to again.theme)
    }

    @Test
    fun theStatisticsSwitchTurnsTelemetryOn() = CoreStub().use { stub ->
        settings(stub) { api ->
            scrollTo("Статистика качества связи")
            onNodeWithText("Статистика качества связи").performClick()
            // Telemetry is read from status(), not from settings().
            waitUntil(timeoutMillis = 20_000) { runBlocking { api.status().telemetry } }
        }
    }

    @Test
    fun resetBringsTheDefaultsBack() = CoreStub().use { stub ->
        val prefs = UiPrefs(MemoryPrefsStore(), "ru")
        // The theme is set before the app starts, so the reset has a non-default local value to
        // undo.
        prefs.chooseTheme("night")
        settings(stub, prefs) { api ->
            runBlocking { api.updateSettings(SettingsUpdate(autoConnect = true)) }
            scrollTo("Сбросить настройки")
            onNodeWithText("Сбросить настройки").performClick()
            // The second click confirms the reset.
            onNodeWithText("Сбросить").performClick()
            // Both must hold at once: the reset clears the core's autoConnect and returns the
            // local theme to "brand".
            waitUntil(timeoutMillis = 20_000) { runBlocking { !api.settings().autoConnect } && prefs.theme == "brand" }
        }
    }

    @Test
    fun theSubscriptionCardShowsTheUnpaidAccountAndThenALapsedPlan() = CoreStub().use { stub ->
        settings(stub) {
            // No paid plan: the card still loads, with the key sign-in line and its buttons.
            waitForText("Вход по ключу из 12 слов")
            waitForText("Вход по QR")
            // stub.state injects a subscription whose expiry has already passed and whose total is
            // zero. The card should then switch to the lapsed-plan form.
            stub.state("""{"subscription": {"name": "Проверка", "id": "BAG-7", "expire": "2020-01-31", "used": 0, "total": 0}}""")
            waitForText("Проверка")
            waitForText("BAG-7")
            waitForText("Продлить")
            // single() fails unless exactly one node contains the lapsed-plan word.
            onAllNodesWithText("закончилась", substring = true).fetchSemanticsNodes().single()
        }
    }

    @Test
    fun theRecommendedSettingsComeBackAfterTheDialogListsTheChangedOnes() = CoreStub().use { stub ->
        settings(stub) { api ->
            runBlocking { api.updateSettings(SettingsUpdate(tunnel = api.settings().tunnel!!.copy(ipMode = "ipv4"))) }
            // ipMode was changed to "ipv4" behind the screen's back. Reopening Settings makes it
            // read the changed tunnel settings and offer the restore button.
            onNodeWithText("ChevronLeft").performClick()
            waitForText("Settings")
            onNodeWithText("Settings").performClick()
            waitForText("Вернуть бэгу рекомендованные настройки")
            onNodeWithText("Вернуть бэгу рекомендованные настройки").performClick()
            // The dialog must list the IP protocol entry among the changed settings. Restricting
            // the match to the dialog ignores the same label elsewhere.
            onNode(hasText("Протокол IP") and hasAnyAncestor(isDialog())).assertExists()
            // The confirm button is matched only inside the dialog, so text outside it cannot be
            // clicked instead.
            onNode(hasText("Вернуть") and hasAnyAncestor(isDialog())).performClick()
            // After the restore, the core must report "auto" as the IP mode.
            waitUntil(timeoutMillis = 20_000) { runBlocking { api.settings().tunnel?.ipMode } == "auto" }
        }
    }

    @Test
    fun aboutShowsTheCoreVersion() = CoreStub().use { stub ->
        stub.state("""{"version": "2.5.1-beta"}""")
        settings(stub) {
            scrollTo("Ядро")
            waitForText("2.5.1-beta")
        }
    }
}
