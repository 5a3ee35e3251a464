package pro.zenridor.bag

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.NoPermissions
import pro.zenridor.bag.prefs.MemoryPrefsStore
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.BagApp
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.presentation.settings.SettingsUi
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * A fresh stand-in with a new account signed in, and the program on it through [BagApp] as Main
 * composes it. [steps] get the stand-in, an API client of their own and the account's key.
 */
@OptIn(ExperimentalTestApi::class)
fun signedInApp(
    prefs: UiPrefs = UiPrefs(MemoryPrefsStore(), "ru"),
    device: DevicePermissions = NoPermissions,
    steps: ComposeUiTest.(stub: CoreStub, api: BagApi, key: String) -> Unit,
) = CoreStub().use { stub ->
    val endpoint = stub.endpoint()
    val api = BagApi(endpoint)
    val key = runBlocking { api.signupAnon().also { api.loginKey(it) } }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val tunnel = ApiTunnelController(BagApi(endpoint), endpoint, scope)
    try {
        // The program's window: 400 x 700 dp.
        runDesktopComposeUiTest(400, 700) {
            setContent { BagApp(controller = tunnel, game = HomeViewModel(tunnel), prefs = prefs, deviceClass = BagLayout.Desktop, device = device) }
            steps(stub, api, key)
        }
    } finally {
        scope.cancel()
        // Settings keeps its advanced section open for the whole process; later tests start closed.
        SettingsUi.expanded = false
    }
}

// Status polls run every 2 s, so each wait allows several of them.
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitUntilGone(text: String) =
    waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/**
 * Opens Settings from the app bar, then the Settings row titled [row], as a user would; an
 * [advanced] row is first shown through "Расширенные настройки" and its warning.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openFromSettings(row: String, advanced: Boolean = false) {
    waitForText("Settings")
    onNodeWithText("Settings").performClick()
    waitUntil(timeoutMillis = 20_000) { onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
    val list = onAllNodes(hasScrollAction()).onFirst()
    // The expanded state outlives the screen, so an earlier test may have left it open.
    if (advanced && !SettingsUi.expanded) {
        list.performScrollToNode(hasText("Показать"))
        onNodeWithText("Показать").performClick()
        onNodeWithText("Открыть").performClick()
    }
    list.performScrollToNode(hasText(row))
    onAllNodesWithText(row).onFirst().performClick()
}

/**
 * Starts a sign-in by code as another device would (the stand-in's `login-device/start` with a
 * device name) and returns the 8-character code that device shows.
 */
fun otherDeviceCode(stub: CoreStub, name: String, type: String, country: String): String {
    val token = runBlocking { stub.endpoint().token() }
    val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${stub.port}/api/login-device/start"))
        .header("X-Bag-Token", token).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString("""{"device_name":"$name","device_type":"$type","country":"$country"}"""))
        .build()
    val body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
    return Json.parseToJsonElement(body).jsonObject.getValue("code").jsonPrimitive.content
}
