package pro.zenridor.bag.account

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.openFromSettings
import pro.zenridor.bag.otherDeviceCode
import pro.zenridor.bag.prefs.MemoryPrefsStore
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.signedInApp
import pro.zenridor.bag.waitForText
import pro.zenridor.bag.waitUntilGone

/** Linking another device, the account's devices, the invite link, signing out and deleting. */
@OptIn(ExperimentalTestApi::class)
class AccountScreensTest {

    @Test
    fun anotherDevicesSignInIsApprovedByItsCode() = signedInApp { stub, api, _ ->
        val code = otherDeviceCode(stub, "Гостиная", "tv", "DE")
        openFromSettings("Подключить другое устройство")
        waitForText("Подтвердить вход")
        onNode(hasSetTextAction()).performTextInput(code)
        onNodeWithText("Подтвердить вход").performClick()
        // The device type "tv" given to otherDeviceCode is shown as "Android TV" next to the
        // quoted device name, so a substring match is used.
        waitForText("«Гостиная», Android TV", substring = true)
        onNodeWithText("Разрешить вход").performClick()
        waitForText("Вход разрешён")
        // The approval is confirmed from the other device's side: polling its code through the API
        // must now report it as logged in.
        assertTrue(runBlocking { api.pollDeviceLogin(code) }.loggedIn)
    }

    @Test
    fun anUnknownCodeIsRefused() = signedInApp { _, _, _ ->
        openFromSettings("Подключить другое устройство")
        waitForText("Подтвердить вход")
        onNode(hasSetTextAction()).performTextInput("ZZZZ9999")
        onNodeWithText("Подтвердить вход").performClick()
        // The code typed as ZZZZ9999 is shown grouped as ZZZZ-9999. It is refused only after
        // Разрешить вход is pressed, not when it is entered.
        waitForText("устройство с кодом ZZZZ-9999", substring = true)
        onNodeWithText("Разрешить вход").performClick()
        waitForText("Нет такого кода")
    }

    @Test
    fun aSecondDeviceIsListedAndDetached() = signedInApp { stub, api, _ ->
        runBlocking { api.approveDeviceLogin(otherDeviceCode(stub, "Ноутбук", "linux", "SE")) }
        openFromSettings("Устройства")
        waitForText("Ноутбук")
        onNodeWithText("Отвязать").performClick()
        // Two "Отвязать" nodes exist once the confirmation opens: the row's button and the
        // dialog's. hasAnyAncestor(isDialog()) picks the dialog's.
        onNode(hasText("Отвязать") and hasAnyAncestor(isDialog())).performClick()
        waitUntilGone("Ноутбук")
        // After detaching, only the device this test signed in with is left, so the count is 1.
        assertEquals(1, runBlocking { api.devices() }.devices.size)
    }

    @Test
    fun theInviteShowsThePersonalLink() = signedInApp { _, api, _ ->
        val link = runBlocking { api.referral() }.url
        openFromSettings("Пригласить друга")
        waitForText(link)
    }

    @Test
    fun signingOutClearsTheAccountCacheAndTheNextSignInStartsFromHome() {
        // The cache is seeded with a freePlan entry so that signing out can be seen emptying it.
        val prefs = UiPrefs(MemoryPrefsStore().apply { put("freePlan", "{\"active\":true}") }, "ru")
        signedInApp(prefs) { _, api, key ->
            openFromSettings("Выйти")
            onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
            waitForText("Получить код")
            assertEquals("", prefs.freePlanJson)
            // Signing in again goes through the API. The program must notice it by itself and
            // reach home, where the connect control carries the description Подключить.
            runBlocking { api.loginKey(key) }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("Подключить").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aDeletedAccountsKeyNoLongerSignsIn() = signedInApp { _, api, key ->
        openFromSettings("Удалить аккаунт")
        onNodeWithText("Удалить навсегда").performClick()
        waitForText("Получить код")
        // The same key that signed in at the start now makes loginKey throw.
        assertFailsWith<ApiException> { runBlocking { api.loginKey(key) } }
    }
}
