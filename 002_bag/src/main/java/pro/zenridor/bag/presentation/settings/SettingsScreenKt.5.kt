/*
 * Settings screen state that holds settings, split, policy, an error message, sheet flags and the
 * tunnel status, and routes edits through update. Update merges the edit into the local settings,
 * then hands the remote call to the saver with a success and a failure callback that both run on
 * the screen's coroutine scope.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.rememberSaver
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
fun SettingsScreen(
    tunnel: ApiTunnelController,
) {
    val scope = rememberCoroutineScope()
    val saver = rememberSaver()

    val settingsHolder = remember { mutableStateOf<Settings?>(null) }
    var settings by settingsHolder
    val splitHolder = remember { mutableStateOf<Split?>(null) }
    var split by splitHolder
    val policyHolder = remember { mutableStateOf<PolicyInfo?>(null) }
    var policy by policyHolder
    val errorHolder = remember { mutableStateOf<String?>(null) }
    var error by errorHolder
    val sheetHolder = remember { mutableStateOf<Sheet?>(null) }
    var sheet by sheetHolder
    val iconSheetHolder = remember { mutableStateOf(false) }
    var iconSheet by iconSheetHolder
    val iconNoteHolder = remember { mutableStateOf<String?>(null) }
    var iconNote by iconNoteHolder
    // Collected as Compose state, so a change in the tunnel status recomposes the screen.
    val status by tunnel.status.collectAsState()
    val attemptHolder = remember { mutableStateOf(0) }
    var attempt by attemptHolder

    // Shows the change at once, then sends it to the service.
    fun update(u: SettingsUpdate) {
        // Before settings have loaded they are null, so nothing is merged locally, but the update
        // is still sent.
        settings?.let { settings = it.merged(u) }
        saver.save(
            { tunnel.api.updateSettings(u) },
            { fresh ->
                scope.launch {
                    // The returned settings replace the merged copy, so the server's values win
                    // over the local guess.
                    settings = fresh
                    error = null
                    // A failed policy fetch is dropped by runCatching and the previous policy
                    // stays.
                    runCatching { tunnel.api.policy() }.getOrNull()?.let { policy = it }
                }
            },
            { e ->
                scope.launch {
                    error = e.message
                    // Reloading undoes the local merge; if this reload also fails, the merged
                    // value stays on screen with the error.
                    runCatching { tunnel.api.settings() }.getOrNull()?.let { settings = it }
                }
            },
        )
    }

    // Wraps f as the tunnel field of a SettingsUpdate and sends it through update.
    fun tun(f: Tunnel) = update(SettingsUpdate(tunnel = f))
}
