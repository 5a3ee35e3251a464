/*
 * Checks BagPalettes.resolve, which maps a theme mode and the system's dark flag to one of the
 * shared palette objects. assertSame requires that very instance, not an equal copy.
 */
package pro.zenridor.bag.design

import kotlin.test.Test
import kotlin.test.assertSame

class BagPalettesTest {
    @Test
    fun autoFollowsTheSystemThemeAndFixedModesIgnoreIt() {
        assertSame(BagPalettes.night, BagPalettes.resolve("auto", systemDark = true))
        assertSame(BagPalettes.day, BagPalettes.resolve("auto", systemDark = false))
        assertSame(BagPalettes.day, BagPalettes.resolve("day", systemDark = true))
        assertSame(BagPalettes.night, BagPalettes.resolve("night", systemDark = false))
    }

    @Test
    fun brandAndUnknownModesGiveTheBrandPalette() {
        assertSame(BagPalettes.brand, BagPalettes.resolve("brand", systemDark = false))
        // "sepia" stands for any mode resolve does not know. It falls back to brand whatever the
        // system flag is.
        assertSame(BagPalettes.brand, BagPalettes.resolve("sepia", systemDark = true))
    }
}
