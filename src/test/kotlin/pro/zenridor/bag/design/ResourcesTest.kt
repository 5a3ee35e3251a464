/*
 * Loads every generated drawable and font resource, plus the power button's animation files, and
 * fails on any that comes back empty. The failure message names the resource.
 */
package pro.zenridor.bag.design

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.allDrawableResources
import pro.zenridor.bag.res.allFontResources
import kotlin.test.Test
import kotlin.test.assertTrue

class ResourcesTest {
    @OptIn(ExperimentalResourceApi::class)
    @Test
    fun everyResourceTheCodeNamesIsShipped() = runBlocking {
        // Resources are resolved for the running system's environment, so locale and density
        // qualifiers match this machine.
        val env = getSystemResourceEnvironment()
        for ((name, res) in Res.allDrawableResources) {
            assertTrue(getDrawableResourceBytes(env, res).isNotEmpty(), "drawable $name")
        }
        for ((name, res) in Res.allFontResources) {
            assertTrue(getFontResourceBytes(env, res).isNotEmpty(), "font $name")
        }
        // The power button's Lottie layers, read the way PowerButton reads them.
        for (part in listOf("under", "body", "over", "under_wait", "body_wait", "over_wait")) {
            assertTrue(Res.readBytes("files/power_$part.json").isNotEmpty(), "power_$part")
        }
    }
}
