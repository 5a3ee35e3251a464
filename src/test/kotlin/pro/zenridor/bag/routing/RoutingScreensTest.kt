/*
 * These tests exercise the routing screens that open from Settings: apps and sites past the
 * tunnel, DNS, the LAN proxy and IP overrides. Each test runs inside signedInApp, which supplies
 * the BagApi, and reaches its screen with openFromSettings by the row's label. DNS and overrides
 * are reached with advanced = true. A test acts through the UI and then reads the core through the
 * api to confirm what was kept. Refusals are checked the same way, and must leave the stored lists
 * empty.
 */
package pro.zenridor.bag.routing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.openFromSettings
import pro.zenridor.bag.signedInApp
import pro.zenridor.bag.waitForText
import pro.zenridor.bag.waitUntilGone

/** Apps and sites past the tunnel, DNS, LAN proxy and IP overrides, opened from Settings. */
@OptIn(ExperimentalTestApi::class)
class RoutingScreensTest {

    @Test
    fun anAppMarkedDirectIsSaved() = signedInApp { _, api, _ ->
        openFromSettings("Приложения мимо туннеля")
        waitForText("Telegram")
        // Typing "tele" filters the list. Waiting for Firefox to vanish proves the filter applied,
        // so the next click lands on the one Telegram row.
        onNode(hasSetTextAction()).performTextInput("tele")
        waitUntilGone("Firefox")
        onNodeWithText("Telegram").performClick()
        // single throws unless exactly one app has the id "telegram", and that app must end up
        // marked direct.
        waitUntil(timeoutMillis = 20_000) { runBlocking { api.apps() }.apps.single { it.id == "telegram" }.direct }
    }

    @Test
    fun aPastedSiteLinkIsSavedAsItsSiteAndATypedSubnetAsASubnet() = signedInApp { _, api, _ ->
        openFromSettings("Сайты мимо туннеля")
        waitForText("Список пуст: добавьте сайт, например sberbank.ru")
        // The pasted link has a scheme, "www", mixed case, a path and a query. The saved list must
        // hold only "example.com", so the screen must reduce the link to its lowercased host.
        onNode(hasSetTextAction()).performTextInput("https://www.Example.com/path?q=1")
        onNodeWithText("Plus").performClick()
        waitUntil(timeoutMillis = 20_000) { runBlocking { api.split() }.domains == listOf("example.com") }
        "10.1.0.0/16".forEach { onNode(hasSetTextAction()).performTextInput(it.toString()) }
        // The line above typed the subnet one character at a time before Plus adds it.
        onNodeWithText("Plus").performClick()
        // The subnet must land in cidrs, while domains keeps only the earlier site.
        waitUntil(timeoutMillis = 20_000) { runBlocking { api.split() }.cidrs == listOf("10.1.0.0/16") }
    }

    @Test
    fun aMalformedSiteOrAddressIsRefusedAndNotKept() = signedInApp { _, api, _ ->
        openFromSettings("Сайты мимо туннеля")
        waitForText("Список пуст: добавьте сайт, например sberbank.ru")
        // The space makes this input invalid as a site address.
        onNode(hasSetTextAction()).performTextInput("bad site")
        onNodeWithText("Plus").performClick()
        waitForText("Это не адрес сайта: bad site")
        // The last octet, 300, is above 255, so the address is not valid.
        onNode(hasSetTextAction()).performTextInput("10.0.0.300/8")
        onNodeWithText("Plus").performClick()
        waitForText("Это не адрес или подсеть: 10.0.0.300/8")
        // The screen reads the rules again after a refused save, so the entry does not stay.
        waitUntilGone("10.0.0.300/8")
        val split = runBlocking { api.split() }
        // Neither refused entry may reach the core's lists.
        assertTrue(split.domains.isEmpty() && split.cidrs.isEmpty())
    }

    @Test
    fun aBlockerAndACustomResolverAreSaved() = signedInApp { _, api, _ ->
        openFromSettings("DNS в туннеле", advanced = true)
        waitForText("Трекеры")
        // performScrollTo brings the option into view first, because clicking a node that is
        // off-screen would not reach it.
        onNodeWithText("Трекеры").performScrollTo().performClick()
        waitUntil(timeoutMillis = 20_000) { runBlocking { api.settings() }.tunnel.dnsBlock == 2 }
        onNodeWithText("Свой DNS-сервер").performScrollTo().performClick()
        // Two servers are typed as one comma-separated string. The check expects that exact string
        // back as dnsCustom.
        onNode(hasSetTextAction()).performScrollTo().performTextInput("1.1.1.1, 9.9.9.9")
        onNodeWithText("Сохранить").performScrollTo().performClick()
        waitUntil(timeoutMillis = 20_000) { runBlocking { api.settings() }.tunnel.let { it.dns == "custom" && it.dnsCustom == "1.1.1.1, 9.9.9.9" } }
    }

    @Test
    fun theLanProxyIsSavedWithItsPortAndLogin() = signedInApp { _, api, _ ->
        openFromSettings("Прокси для сети")
        waitForText("Включить прокси")
        onNodeWithText("Включить прокси").performClick()
        // The first editable field is taken as the port. performTextReplacement overwrites its
        // current content instead of appending to it.
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("10900")
        onNodeWithText("Сохранить").performScrollTo().performClick()
        // Saving goes back to Settings.
        waitUntilGone("Включить прокси")
        val lan = runBlocking { api.settings() }.lanProxy
        // The login and password were never typed. The core must therefore hold a generated user
        // starting with "bag" and a 10-character password.
        assertTrue(lan.enabled && lan.port == 10900 && lan.user.startsWith("bag") && lan.pass.length == 10)
    }

    @Test
    fun aPortOutOfRangeIsRefusedAndTheScreenStays() = signedInApp { _, api, _ ->
        openFromSettings("Прокси для сети")
        waitForText("Включить прокси")
        onNodeWithText("Включить прокси").performClick()
        // 70000 is above the highest TCP port, 65535.
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("70000")
        onNodeWithText("Сохранить").performScrollTo().performClick()
        waitForText("Порт должен быть от 1 до 65535")
        // After the refusal the proxy screen stays open, unlike a successful save.
        onNodeWithText("Включить прокси").assertExists()
        // The core must still report the proxy as disabled.
        assertEquals(false, runBlocking { api.settings() }.lanProxy.enabled)
    }

    @Test
    fun overridesAreImportedListedAndCleared() = signedInApp { _, api, _ ->
        openFromSettings("Переопределение IP-адресов", advanced = true)
        waitForText("Переопределений нет")
        // The text holds one "host address" pair.
        onNode(hasSetTextAction()).performTextInput("server.example 203.0.113.7")
        onNodeWithText("Импортировать").performClick()
        waitForText("203.0.113.7")
        // The override for "server.example" must carry exactly that one address.
        assertEquals(listOf("203.0.113.7"), runBlocking { api.overrides() }.single { it.host == "server.example" }.ips)
        onNodeWithText("Удалить все переопределения").performScrollTo().performClick()
        // The second click confirms removal in the prompt.
        onNodeWithText("Удалить").performScrollTo().performClick()
        waitForText("Переопределений нет")
        assertTrue(runBlocking { api.overrides() }.isEmpty())
    }

    @Test
    fun overrideTextWithNoHostAndAddressIsRefused() = signedInApp { _, api, _ ->
        openFromSettings("Переопределение IP-адресов", advanced = true)
        waitForText("Переопределений нет")
        // The text has no host-and-address pair, so the import is refused.
        onNode(hasSetTextAction()).performTextInput("just some words")
        onNodeWithText("Импортировать").performClick()
        waitForText("Не нашёл ни одной пары «имя адрес»")
        assertTrue(runBlocking { api.overrides() }.isEmpty())
        // The text stays, to be mended and sent again.
        onAllNodesWithText("just some words").onFirst().assertExists()
    }
}
