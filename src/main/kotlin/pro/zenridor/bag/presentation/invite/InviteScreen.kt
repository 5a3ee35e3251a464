/*
 * Shows the referral screen in one of three states: an error notice with a retry action, a loading
 * hint, or the loaded referral. A keyed effect fetches the referral through the tunnel's API each
 * time the retry counter changes, and stores either the result or a readable error in remembered
 * state. The loaded view builds a description, an optional QR code, a share-or-copy button and a
 * group of rows from that one Referral. Reward text and the terms link appear only when
 * payLinksAllowed is true. Both the share fallback and the link row write the bare URL to the
 * clipboard and set the shared copied flag.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.data.api.Referral
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagQrCode
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.payLinksAllowed
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Referral screen, shared. Shows the user's personal link (fetched
 * from the API on open) as a shareable text + QR, and the funnel
 * counters (registered / subscribed). Sharing goes through
 * [DevicePermissions.shareText]; when that isn't available the bare
 * link is copied to the clipboard instead.
 */
@Composable
fun InviteScreen(tunnel: ApiTunnelController, device: DevicePermissions) {
    var ref by remember { mutableStateOf<Referral?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry counter. Its only use is as the LaunchedEffect key, so incrementing it restarts the
    // fetch.
    var round by remember { mutableIntStateOf(0) }
    // Set once the link has been copied to the clipboard, to show a confirmation.
    var copied by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // Runs on first composition and again whenever round changes. Clearing error first lets the
    // loading or loaded branch show while the request runs. ref is not cleared, so a retry after
    // an earlier success keeps showing the old data until the new result arrives.
    LaunchedEffect(round) {
        error = null
        // runCatching routes any thrown exception into the error branch. humanError receives only
        // the exception message, which can be null.
        runCatching { tunnel.api.referral() }
            .onSuccess { ref = it }
            .onFailure { error = humanError(it.message) }
    }

    Column(
        Modifier.fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Local copies let the compiler smart-cast the delegated state values to non-null inside
        // the branches below.
        val err = error
        val r = ref
        // The branch order gives an error priority over a loaded ref, and the loaded view appears
        // only when there is no error.
        when {
            err != null -> BagNotice(
                err, BagColors.danger, BagIcons.XCircle, tr("Повторить"),
                onAction = { round++ },
            )
            r == null -> Text(tr("Загружаю вашу ссылку…"), style = BagTypography.hint)
            else -> {
                val pay = payLinksAllowed
                // With pay true and reward "abc", reward is shown. With pay true and reward "",
                // ifEmpty substitutes the generic text. With pay false the value is null, so the
                // elvis gives the same generic text.
                val description = (if (pay) r.reward else null)
                    ?.ifEmpty { tr("Друг открывает ссылку или сканирует код и регистрируется. Приглашение засчитается.") }
                    ?: tr("Друг открывает ссылку или сканирует код и регистрируется. Приглашение засчитается.")
                Text(
                    description,
                    modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 16.dp),
                    textAlign = TextAlign.Center, style = BagTypography.hint,
                )
                // The QR code and its trailing spacer are emitted only when the API returned a QR
                // value.
                r.qr?.let { qr ->
                    BagQrCode(qr, 240.dp)
                    Spacer(Modifier.height(16.dp))
                }
                val shareText = trf("Попробуй BAG: {url}", "url" to r.url)
                BagButton(
                    title = if (device.isTv) tr("Скопировать ссылку") else tr("Поделиться ссылкой"),
                    onClick = {
                        if (!device.shareText(shareText)) {
                            // A false result from shareText means the share did not happen. The
                            // fallback then copies only r.url, not the longer share text.
                            clipboard.setText(AnnotatedString(r.url))
                            copied = true
                        }
                    },
                )
                // Nothing resets copied while this screen stays composed, so once the confirmation
                // appears it remains visible.
                if (copied) {
                    Spacer(Modifier.height(6.dp))
                    Text(tr("Ссылка скопирована"), style = BagTypography.hint)
                }
                Spacer(Modifier.height(16.dp))
                BagGroup(
                    tr("ПРИГЛАШЕНИЯ"),
                    rows = listOf(
                        {
                            BagRow(
                                tr("Ваша ссылка"), r.url, { BagIcon(BagIcons.Link) },
                                onClick = {
                                    clipboard.setText(AnnotatedString(r.url))
                                    copied = true
                                },
                            )
                        },
                        { BagRow(tr("Зарегистрировались"), r.invited.toString(), { BagIcon(BagIcons.UserPlus) }) },
                        { BagRow(tr("Оформили подписку"), r.activated.toString(), { BagIcon(BagIcons.Check) }) },
                    ),
                )
                // The terms link needs both pay links allowed and a non-empty terms URL. An empty
                // string is never passed to openUrl.
                if (pay && r.terms.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    BagTextButton(tr("Условия программы"), onClick = { openUrl(r.terms) })
                }
            }
        }
    }
}
