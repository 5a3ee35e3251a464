/*
 * Builds the settings screen as one lazily composed column with two items: a reset block followed
 * by an "about" group, and a logout block. The about rows are assembled in a fixed order, with
 * some rows shown only on certain platforms or when data is present. The screen owns a coroutine
 * scope that runs the data reset started from the reset block.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.deviceModel
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
@Suppress("UNUSED_PARAMETER")
fun SettingsScreen(
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
    onRelogin: () -> Unit,
    onCreateBackupPassword: () -> Unit,
    onVerifyBackupPassword: () -> Unit,
    onChangeBackupPassword: () -> Unit,
) {
    // This scope is tied to the composition, so a reset still running when the screen leaves
    // composition is cancelled.
    val footerScope = rememberCoroutineScope()

    LazyColumn {
        /* ---------------- БЛОК 4. О ПРИЛОЖЕНИИ ---------------- */
        item {
            // Keying remember on footerScope and tunnel keeps the same callback object across
            // recompositions until either of them changes.
            ResetBlock(tunnel, prefs, remember(footerScope, tunnel) {
                {
                    // Launching in the scope lets the click handler return at once while
                    // resetAppData runs.
                    footerScope.launch { resetAppData(tunnel, settings, split, policy) }
                }
            })
            Spacer(Modifier.height(16.dp))
            // Rows are joined by list concatenation, and an excluded conditional row adds an empty
            // list, so the order never changes. The six unconditional rows always appear. For
            // example, on Android with an empty deviceModel the group has 6 rows; off Android with
            // a device name it has 9.
            BagGroup(
                tr("О ПРИЛОЖЕНИИ"),
                icon = BagIcons.Apps,
                items = emptyList<@Composable () -> Unit>() +
                    (if (!isAndroid) listOf<@Composable () -> Unit>({
                        AboutLine(tr("Версия"), BuildConfig.VERSION_NAME, grey)
                    }) else emptyList()) +
                    emptyList() +
                    (if (deviceModel.isNotEmpty()) listOf<@Composable () -> Unit>({
                        AboutLine(tr("Устройство"), deviceModel, grey)
                    }) else emptyList()) +
                    listOf<@Composable () -> Unit>(
                        { AboutLine(tr("Шифрование"), "secp256r1 / AES-GCM", grey) },
                        { AboutLine(tr("Ядро VPN"), "sing-box v${BuildConfig.SING_BOX_VERSION}", grey) },
                        { AboutLine(tr("Сеть"), apiTunnelLabel(status, grey), grey) },
                        { AboutLine(tr("Сервер"), status["svc"] ?: "nginx/bag-proxy") },
                    ) +
                    (if (!isAndroid) listOf<@Composable () -> Unit>({
                        AboutLine(tr("Лицензия"), tr("Собственное ПО"))
                    }) else emptyList()) +
                    listOf<@Composable () -> Unit>(
                        {
                            BagRow(
                                tr("Политика конфиденциальности"),
                                null,
                                {
                                    // Only the exact value "en" selects the English page; any
                                    // other language gets the default page.
                                    Text(
                                        if (L10n.lang == "en") "vpnservice.example/privacy/en" else "vpnservice.example/privacy",
                                        color = grey,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                },
                                { Text("↗") },
                                remember { {
                                    // The remember has no keys, so this lambda is created once,
                                    // but it reads L10n.lang each time it is clicked and so
                                    // follows language changes.
                                    openUrl(if (L10n.lang == "en") "https://vpnservice.example/privacy/en" else "https://vpnservice.example/privacy")
                                } },
                            )
                        },
                        {
                            BagRow(
                                tr("Условия использования"),
                                null,
                                { BagPlate(BagIcons.Info, grey) },
                                { Text("↗") },
                                remember { {
                                    openUrl(if (L10n.lang == "en") "https://vpnservice.example/terms/en" else "https://vpnservice.example/terms")
                                } },
                            )
                        },
                    ),
            )

            Spacer(Modifier.height(16.dp))

        }

        /* ---------------- ВЫХОД (ПРЕД-ФУТЕРНАЯ ДЕЙСТВИЙ) ---------------- */
        item { LogoutBlock(tunnel, prefs) }
    }

}
