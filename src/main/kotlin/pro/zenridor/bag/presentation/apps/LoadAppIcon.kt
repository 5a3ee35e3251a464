/*
 * Fetches and decodes an app's icon at most once, caching the bitmap or null in a shared snapshot
 * map keyed by app id.
 */
package pro.zenridor.bag.presentation.apps

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CancellationException
import org.jetbrains.compose.resources.decodeToImageBitmap
import pro.zenridor.bag.data.api.AppInfo
import pro.zenridor.bag.tunnel.ApiTunnelController

suspend fun loadAppIcon(
    a: AppInfo, icons: SnapshotStateMap<String, ImageBitmap?>, tunnel: ApiTunnelController,
) {
    // A cached null also counts as present, so a failed or missing icon is not fetched again.
    if (a.icon && a.id !in icons) {
        // Cancellation is rethrown, and any other failure stores null.
        icons[a.id] = runCatching {
            tunnel.api.appIcon(a.id)?.let { it.decodeToImageBitmap() }
        }.getOrElse { if (it is CancellationException) throw it else null }
    }
}
