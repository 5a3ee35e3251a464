/*
 * Renders one subscription as a Compose card. From the nullable subscription and the loading flag
 * it picks a loading placeholder, a delayed failure notice, nothing at all, or the full card. The
 * full card takes its expiry colour and text from daysLeft. It loads the avatar through
 * rememberAvatar using the api's fetchBytes, and Avatar draws it, falling back to an emoji or a
 * crown icon. Traffic text and a progress bar come from used and total, and the action row appears
 * only when an api is passed.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.decodeToImageBitmap
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.Subscription
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagProgressBar
import pro.zenridor.bag.domain.daysLeft
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.untilText
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf

/**
 * Карточка подписки: аватар, имя, строка «{title} · ID {id}», срок с остатком дней
 * (красный — истекла, оранжевый ≤7 дней), трафик, прогресс лимита и кнопки
 * «Вход по QR» / «Продлить».
 */
@Composable
fun SubscriptionCard(
    sub: Subscription?,
    api: BagApi? = null,
    loading: Boolean = false,
    onLinkDevice: (() -> Unit)? = null,
) {
    // Спустя 8 с загрузки без подписки показываем сообщение о неудаче вместо
    // обычной заглушки загрузки. Сброс по смене sub.
    var waited by remember { mutableStateOf(false) }
    // The key is the boolean, so the timer restarts only when sub switches between null and
    // present; replacing one loaded subscription with another does not reset waited.
    LaunchedEffect(sub == null) {
        waited = false
        if (sub == null) {
            delay(8_000)
            waited = true
        }
    }
    // This is checked before the plain loading branch so that, once the delay has passed, the
    // failure text replaces the loading text; when sub is null and loading is false, nothing is
    // drawn.
    if (sub == null && loading && waited) {
        BagCard(Modifier.fillMaxWidth()) { Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)); Text(tr("Не удалось загрузить подписку."), color = BagColors.textMuted, fontSize = 14.sp) } }
        return
    }
    if (sub == null && loading) {
        BagCard(Modifier.fillMaxWidth()) { Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)); Text(tr("Загружаем данные подписки…"), color = BagColors.textMuted, fontSize = 14.sp) } }
        return
    }
    if (sub == null) return
    val avatarBytes = rememberAvatar(sub.avatar, api)

    // A null day count means the subscription has no end and gives the open-ended text; negative
    // counts mark the card overdue in the danger colour, and counts from 0 through 7 mark it due
    // in the warning colour.
    val days = daysLeft(sub.expire)
    val overdue = days != null && days < 0
    val due = days != null && days in 0..7
    val statusColor = when {
        overdue -> BagColors.danger
        due -> BagColors.warn
        else -> BagColors.text
    }
    // For example, days = 3 gives the until text followed by "осталось" and plural(3, ...); days =
    // 0 is still due and shows "меньше дня" instead of a count; days = -2 takes the overdue
    // branch, which has no remaining-days suffix.
    val expiryText = when {
        overdue -> "${trf("Подписка {until}", "until" to "${tr("закончилась")} ${untilText(sub.expire)}")}"
        days == null -> tr("Подписка бессрочная")
        else -> "${trf("Подписка {until}", "until" to untilText(sub.expire))}${
            if (due) " · " + trf("осталось {days}", "days" to if (days <= 0) tr("меньше дня") else plural(days, "день", "дня", "дней")) else ""
        }"
    }

    BagCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            // 1) аватар + имя
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(bytes = avatarBytes, fallbackEmoji = sub.avatarEmoji)
                Spacer(Modifier.width(10.dp))
                // имя; если пусто — title, а если пуст и он — «Подписка BAG»
                val name = sub.name.ifEmpty { sub.title.ifEmpty { tr("Подписка BAG") } }
                Text(name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // 2) бренд и аккаунт — отдельной строкой под именем
            if (!(sub.id.isEmpty() && (sub.name.isEmpty() || sub.title.isEmpty()))) {
                Spacer(Modifier.height(4.dp))
                val brand = listOf(sub.title.takeIf { it.isNotEmpty() && sub.name.isNotEmpty() }, sub.id.takeIf { it.isNotEmpty() }?.let { "ID $it" }).filterNotNull().joinToString(" · ")
                Text(brand, style = BagTypography.hint)
            }

            Spacer(Modifier.height(8.dp))
            // 3) срок + остаток
            Text(expiryText, fontSize = 13.5.sp, color = statusColor, fontWeight = if (overdue) FontWeight.SemiBold else null)

            // 4) трафик
            Spacer(Modifier.height(4.dp))
            // A total of zero or less is treated as unlimited, and the progress bar below is
            // skipped in that case, so its division never runs with a zero total.
            Text(
                if (sub.total <= 0) trf("{used} из безлимита", "used" to formatBytes(sub.used)) else trf("{used} из {total}", "used" to formatBytes(sub.used), "total" to formatBytes(sub.total)),
                fontSize = 13.5.sp,
            )

            // 5) прогресс
            if (sub.total > 0) {
                Spacer(Modifier.height(8.dp))
                val frac = sub.used.toFloat() / sub.total.toFloat()
                // The warning colour starts at 90 percent use: used 9 of total 10 gives frac 0.9
                // and the warn colour.
                BagProgressBar(frac, color = if (sub.used >= sub.total * 0.9) BagColors.warn else BagColors.brand)
            }

            // 6) вход по QR и продление — в самом конце карточки
            if (api != null) {
                // The scope is tied to the card's composition, so a renewal launched from here is
                // cancelled if the card leaves the screen.
                val scope = rememberCoroutineScope()
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each button has weight 1, so a single visible button fills the row and two
                    // buttons split it evenly.
                    if (onLinkDevice != null) BagButton(tr("Вход по QR"), onLinkDevice, modifier = Modifier.weight(1f))
                    // The renew button appears only when the platform flag payLinksAllowed is
                    // true; the renewal work itself is done by renewSubscription.
                    if (pro.zenridor.bag.platform.payLinksAllowed) BagButton(tr("Продлить"), {
                        scope.launch { renewSubscription(api) }
                    }, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/** Аватар подписки: fetchBytes → декод. */
@Composable
private fun rememberAvatar(url: String, api: BagApi?): ImageBitmap? {
    // The state is keyed on url, so a new address clears the old bitmap to null until the new
    // fetch finishes.
    var bmp by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        if (url.isNotEmpty() && api != null) {
            // A thrown error or a null byte result leaves the bitmap null, so the card shows the
            // fallback instead; an empty url or a missing api skips the fetch entirely.
            bmp = runCatching { val b = api.fetchBytes(url); if (b == null) null else b.decodeToImageBitmap() }.getOrNull()
        }
    }
    return bmp
}

@Composable
private fun Avatar(bytes: ImageBitmap?, fallbackEmoji: String) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(BagColors.brand.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The loaded image comes first, then the emoji if it is non-empty, then the crown icon,
        // all inside the same 36 dp circle with a faint brand-coloured background.
        if (bytes != null) {
            Image(bitmap = bytes, contentDescription = null, modifier = Modifier.size(36.dp), contentScale = ContentScale.Crop)
        } else if (fallbackEmoji.isNotEmpty()) {
            Text(text = fallbackEmoji, fontSize = 20.sp)
        } else {
            BagIcon(BagIcons.Crown, size = 18.dp, tint = BagColors.brand)
        }
    }
}
