/*
 * Builds the lower part of the settings list: a reset block, then an "about" group of rows. When
 * the reset block finishes, a coroutine re-syncs the settings, split and policy states from the
 * tunnel. The rows read the current Status through statusOf and fall back to empty text or a dash
 * when it is absent. Two rows open external pages. On Android the extra row and the device ID row
 * are left out.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun infoPlate(grey: Color) = BagPlate(BagIcons.Info, grey)

@Composable
private fun lockPlate(grey: Color) = BagPlate(BagIcons.Lock, grey)

@Composable
private fun versionRow(statusState: State<Status?>, grey: Color) {
    // A null status, a null version and an empty version all show "—".
    BagRow(
        title = tr("Версия"),
        value = statusOf(statusState)?.version.orEmpty().ifEmpty { "—" },
        plate = { infoPlate(grey) },
    )
}

@Composable
private fun idRow(statusState: State<Status?>) {
    // A missing status or subscription passes an empty string to CopyRow.
    CopyRow(tr("ID аккаунта"), statusOf(statusState)?.subscription?.id.orEmpty())
}

@Composable
private fun hwidRow(statusState: State<Status?>) {
    CopyRow(tr("ID устройства"), statusOf(statusState)?.hwid.orEmpty())
}

@Composable
private fun privacyRow(grey: Color) {
    BagRow(
        title = tr("Политика конфиденциальности"),
        value = null,
        plate = { lockPlate(grey) },
        trailing = { BagChevronRight() },
        onClick = {
            // The language is checked at click time
            openUrl(if (L10n.lang == "en") "https://service.example/privacy/en" else "https://service.example/privacy")
        },
    )
}

@Composable
private fun termsRow(grey: Color) {
    BagRow(
        title = tr("Условия использования"),
        value = null,
        plate = { infoPlate(grey) },
        trailing = { BagChevronRight() },
        onClick = { openUrl("https://service.example/terms") },
    )
}

@Composable
private fun LazyItemScope.settingsBlock(
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
    scope: CoroutineScope,
    android: Boolean,
    settings: MutableState<Settings?>,
    split: MutableState<SplitList?>,
    policy: MutableState<PolicyList?>,
    statusState: State<Status?>,
    grey: Color,
) {
    // The callback is rebuilt only when scope or tunnel changes. It starts the sync without
    // waiting for it to finish.
    val onDone = remember(scope, tunnel) {
        {
            scope.launch { syncSettingsAction(tunnel, settings, split, policy) }
            // scope.launch returns a Job, so Unit is returned here to give the lambda a () -> Unit
            // type.
            Unit
        }
    }
    ResetBlock(tunnel, prefs, onDone)

    Spacer(Modifier.height(16.dp))

    val about = tr("О ПРИЛОЖЕНИИ")
    // Some rows are shown on desktop only
    val rows = buildList<@Composable () -> Unit> {
        // Rows keep this order. Desktop gets six rows (extra, version, ID, device ID, privacy,
        // terms), while Android gets four.
        if (!android) add { extraRow(statusState, grey) }
        add { versionRow(statusState, grey) }
        add { idRow(statusState) }
        if (!android) add { hwidRow(statusState) }
        add { privacyRow(grey) }
        add { termsRow(grey) }
    }
    // BagGroup draws the collected row lambdas under the translated section title.
    BagGroup(title = about, rows = rows)

    Spacer(Modifier.height(16.dp))
}
