/*
 * Checks that composing BagTheme with a mode sets the global BagPalettes.current and the BagColors
 * roles that are read from it.
 */
package pro.zenridor.bag.design

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

@OptIn(ExperimentalTestApi::class)
class BagThemeTest {
    /**
     * BagPalettes.current is global and outlives a test, so it is put back to brand after each
     * one.
     */
    @AfterTest
    fun restore() {
        BagPalettes.current = BagPalettes.brand
    }

    @Test
    fun themePublishesTheChosenPaletteToTheColourRoles() = runComposeUiTest {
        setContent { BagTheme("day") { Text("Защищено") } }
        onNodeWithText("Защищено").assertIsDisplayed()
        assertSame(BagPalettes.day, BagPalettes.current)
        // The colour role must follow the palette chosen for "day", not the brand default.
        assertEquals(BagPalettes.day.text, BagColors.text)
    }
}
