/*
 * Serves as the root that the resource properties hang off. Its nested objects are receivers for
 * the per-kind extension properties, and two helpers turn a relative path into one under this
 * package's composeResources folder.
 */
package pro.zenridor.bag.res

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * The prefix is joined by plain concatenation, so "drawable/logo.png" becomes
   * "composeResources/pro.zenridor.bag.res/drawable/logo.png". This function is suspend, so it
   * must be called from a coroutine.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/pro.zenridor.bag.res/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/pro.zenridor.bag.res/" + path)
}
