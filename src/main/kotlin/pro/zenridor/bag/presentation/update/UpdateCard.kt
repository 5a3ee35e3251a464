/*
 * Renders an app-update prompt from an UpdateInfo in two forms: a compact notice and a full-screen
 * gate for unsupported versions. Both pick their text and button from u.download.state
 * ("downloading", "ready", "failed"). Both hand taps to UpdateFlow by launching a coroutine in a
 * remembered scope. Both also compose AutoInstall, so the installer can start on its own whichever
 * form is on screen. A non-null flow.error takes priority over the state-derived message.
 */
package pro.zenridor.bag.presentation.update

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import pro.zenridor.bag.data.api.UpdateInfo
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagSpacing
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagProgressBar
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.bagGlass
import pro.zenridor.bag.design.components.glassLift
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.logo

/**
 * Update prompt driven by UpdateFlow. While the APK downloads we show progress,
 * then one tap installs; a failed download offers a retry.
 */
@Composable
fun UpdateBanner(u: UpdateInfo, flow: UpdateFlow) {
    // The scope is remembered, so the coroutines launched from taps are tied to this composition
    // rather than to a single recomposition.
    val scope = rememberCoroutineScope()
    val d = u.download
    // AutoInstall is composed on every pass, so the installer can start even if the user never
    // taps this notice.
    AutoInstall(u, flow)
    val color = if (u.required) BagColors.danger else BagColors.blue
    // The download state is checked before u.required, so a required update that is already
    // downloading shows progress rather than the "unsupported" wording.
    val (text, action) = when {
        // The equality check on d?.state already proves d is non-null, which is why d.done is read
        // without a safe call. The action is null here, so no button label is passed while
        // downloading.
        d?.state == "downloading" -> progressText(d.done, d.total) to null
        d?.state == "ready" -> trf("Обновление {v} скачано.", "v" to u.latest) to tr("Установить")
        d?.state == "failed" -> tr("Не удалось скачать обновление. Проверьте интернет и нажмите «Повторить»") to tr("Повторить")
        // For the required message, u.min is preferred as the version shown, and u.latest is used
        // only when min is empty.
        u.required ->
            trf(
                "Обновите BAG до {v}: эта версия больше не поддерживается.",
                "v" to u.min.ifEmpty { u.latest },
            ) to tr("Обновить")
        else ->
            (trf("Доступна новая версия {v}.", "v" to u.latest) +
                (if (u.note.isNotEmpty()) " ${u.note}" else "")) to tr("Обновить")
    }
    // flow.error replaces the text but not the action, so the button label from the chosen state
    // still appears next to the error.
    BagNotice(
        text = flow.error?.let { humanError(it) } ?: text,
        tint = color,
        icon = if (u.required) BagIcons.Warning else BagIcons.ArrowDown,
        action = action,
        onAction = { scope.launch { startUpdateFromBanner(flow, u) } },
    )
}

/**
 * Full-screen gate for an unsupported client version. The update shows live download
 * progress and, once the APK is fetched, installs with a single tap; when the update
 * runs in-app it also offers the site. "Позже" hands control back to the caller.
 */
@Composable
fun UpdateRequiredScreen(u: UpdateInfo, flow: UpdateFlow, onLater: () -> Unit) {
    val scope = rememberCoroutineScope()
    val d = u.download
    AutoInstall(u, flow)
    Box(
        Modifier.fillMaxSize().background(BagColors.background).drawBehind {
            // The glow is centred at 36% of the height, with a radius of 60% of the larger side;
            // for example, on a 1080×2400 canvas the centre is (540, 864) and the radius is 1440.
            drawRect(
                Brush.radialGradient(
                    listOf(BagColors.brand.copy(alpha = 0.22f), BagColors.brand.copy(alpha = 0.06f), Color.Transparent),
                    center = Offset(size.width / 2, size.height * 0.36f),
                    radius = size.maxDimension * 0.6f,
                )
            )
        }
            .padding(horizontal = BagSpacing.xl),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the content at 420dp so that it does not stretch on wide screens, while
        // fillMaxWidth still uses the full width on narrow ones.
        Column(Modifier.widthIn(max = 420.dp).fillMaxWidth(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(Res.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(84.dp)
                    .glassLift(RoundedCornerShape(22.dp), 14.dp, BagColors.brand)
                    .clip(RoundedCornerShape(22.dp)),
            )
            Spacer(Modifier.height(26.dp))
            Column(
                Modifier.fillMaxWidth().bagGlass(RoundedCornerShape(28.dp))
                    .padding(horizontal = 22.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    tr("Нужно обновить BAG"),
                    textAlign = TextAlign.Center,
                    style = BagTypography.title,
                )
                Spacer(Modifier.height(10.dp))
                // Unlike the banner, this screen prefers u.latest and falls back to u.min. The
                // current version is cut at its first hyphen, so "1.4.2-beta" shows as "1.4.2".
                Text(
                    trf(
                        "Версия {cur} больше не поддерживается. Обновите до {v}, чтобы подключаться.",
                        "cur" to u.current.substringBefore('-'),
                        "v" to u.latest.ifEmpty { u.min },
                    ), color = BagColors.hint,
                    textAlign = TextAlign.Center,
                    style = BagTypography.body,
                )
                Spacer(Modifier.height(22.dp))
                // A failed download falls through to the else branch and shows the "Обновить"
                // button. The error text below comes from flow.error first, and otherwise from
                // d.error only while the state is "failed".
                when {
                    d?.state == "downloading" -> {
                        Text(progressText(d.done, d.total), style = BagTypography.hint)
                        Spacer(Modifier.height(8.dp))
                        // When the total is unknown (0 or less), the bar sits at 0 rather than
                        // dividing by zero.
                        val frac = if (d.total > 0) d.done.toFloat() / d.total.toFloat() else 0f
                        BagProgressBar(frac, BagColors.brand, Modifier.widthIn(max = 260.dp))
                    }
                    // "Установить" installs the downloaded update; the fallback starts it (download,
                    // or the site when it cannot run in the app).
                    d?.state == "ready" ->
                        BagButton(tr("Установить"), { scope.launch { installUpdateFromRequiredScreen(flow, u) } }, Modifier.fillMaxWidth())
                    else ->
                        BagButton(tr("Обновить"), { scope.launch { startUpdateFromRequiredScreen(flow, u) } }, Modifier.fillMaxWidth())
                }
                (flow.error ?: d?.error?.takeIf { d.state == "failed" })?.let { err ->
                    Spacer(Modifier.height(10.dp))
                    Text(humanError(err), color = BagColors.danger, textAlign = TextAlign.Center, style = BagTypography.hint)
                }
                Spacer(Modifier.height(10.dp))
                // The site link appears only when flow.inApp(u) returns true.
                if (flow.inApp(u)) {
                    BagTextButton(tr("Скачать на сайте"), { flow.site(u) })
                }
            }
            Spacer(Modifier.height(14.dp))
            // onLater is called directly on the UI thread; unlike the other buttons, it does not
            // go through the coroutine scope.
            BagTextButton(tr("Позже"), onLater, tint = BagColors.hint)
        }
    }
}

/** One tap: the moment the APK finishes downloading, start the installer.
 * The flow's `asked` latch is cleared after the install call so it runs once. */
@Composable
private fun AutoInstall(u: UpdateInfo, flow: UpdateFlow) {
    val ready = u.download?.state == "ready"
    // Keying on both values restarts the effect whenever either one changes, so the install fires
    // as soon as both are true, whichever became true last.
    LaunchedEffect(ready, flow.asked) {
        if (ready && flow.asked) {
            // asked is cleared only after install returns: clearing it changes an effect key,
            // and the relaunch would cancel a run still installing. The relaunched run does
            // nothing because asked is then false.
            flow.install(u)
            flow.asked = false
        }
    }
}

/** "Скачиваю обновление… 62%" (or just "…" when the total size is unknown). */
private fun progressText(done: Long, total: Long): String =
    if (total > 0) trf("Скачиваю обновление… {p}%", "p" to (done * 100 / total).toString())
    else tr("Скачиваю обновление…")
