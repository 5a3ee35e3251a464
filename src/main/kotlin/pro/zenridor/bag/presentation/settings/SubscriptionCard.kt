/*
 * Renders the subscription summary card for settings. While the subscription is null it shows
 * nothing, a loading note, or an error once 8 seconds have passed. Once it arrives, the card shows
 * the avatar, name, expiry line, traffic figures, an optional login line with the id pill, and a
 * traffic bar. The expiry texts and colours come from daysLeft(sub.expire). The avatar is
 * downloaded through the api by rememberAvatar and drawn by Avatar. An optional row of buttons
 * sits below the card: "Вход по QR" calls onLinkDevice, and "Продлить" launches
 * openCabinetFromSubscription(api) in a scope remembered by the card.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.decodeToImageBitmap
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.Subscription
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagProgressBar
import pro.zenridor.bag.design.components.bagClickable
import pro.zenridor.bag.design.components.bagGlass
import pro.zenridor.bag.domain.daysLeft
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.untilText
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.payLinksAllowed

/**
 * Карточка подписки. Под ней — ряд кнопок «Вход по QR» (если передан
 * [onLinkDevice]) и «Продлить» (если платёжные ссылки разрешены); ряд
 * показывается только при заданном [api].
 */
@Composable
fun SubscriptionCard(
    sub: Subscription?,
    api: BagApi? = null,
    loading: Boolean = false,
    /** «Вход по QR». null = кнопки нет. */
    onLinkDevice: (() -> Unit)? = null,
    /** E-mail входа; пусто — вход по ключу из 12 слов. */
    email: String = "",
    /**
     * true — показывать строку входа (почта или ключ из 12 слов).
     * false — на её месте пусто.
     */
    emailKnown: Boolean = false,
) {
    // The waited flag is set only after sub has stayed null for the full 8 seconds. Because it is
    // remembered, the flag survives recompositions.
    var waited by remember { mutableStateOf(false) }
    // The key is sub == null, not sub itself, so the effect restarts only when the null state
    // flips. A restart cancels any pending delay. Clearing waited first gives each new null period
    // a fresh 8-second window.
    LaunchedEffect(sub == null) {
        waited = false
        if (sub == null) { delay(8_000); waited = true }
    }
    // This check must come before the plain loading branch below, or the loading text would stay
    // forever.
    if (sub == null && loading && waited) {
        // Подписка не загрузилась за 8 секунд — вместо вечной «Загрузки…» показываем ошибку.
        BagCard(Modifier.fillMaxWidth()) {
            Text(
                tr("Не удаётся загрузить данные подписки. Проверьте подключение: если настройкой управляет клиент, включите VPN, затем обновите профиль."),
                color = BagColors.danger, style = BagTypography.body,
            )
        }
        return
    }
    if (sub == null && loading) {
        BagCard(Modifier.fillMaxWidth()) {
            Text(tr("Загрузка…"), color = BagColors.hint, style = BagTypography.body)
        }
        return
    }
    // When sub is null and not loading, the card draws nothing. After this line sub is smart-cast
    // to non-null.
    if (sub == null) return

    val avatar = rememberAvatar(sub.avatar, api)
    // A null d means there is no expiry date. Examples: d = -2 counts as expired, d = 0 or 5
    // counts as ending soon, and d = 30 counts as neither.
    val d = daysLeft(sub.expire)
    val expired = d != null && d < 0
    val endsSoon = d != null && d <= 7
    val color = when { expired -> BagColors.danger; endsSoon -> BagColors.warn; else -> BagColors.text }
    // The suffix appears only for 0..7 days left, because expired already excludes negatives. So d
    // = 0 reads "меньше дня" and d = 3 takes the plural form of "день".
    val daysLeftNote = if (d != null && !expired && d <= 7)
        " · ${trf("осталось {days}", "days" to (if (d <= 0) tr("меньше дня") else plural(d, "день", "дня", "дней")))}"
    else ""
    val expiry = (if (expired) trf("Подписка {until}", "until" to "${tr("закончилась")} ${untilText(sub.expire)}")
                  else if (d == null) tr("Подписка бессрочная")
                  else trf("Подписка {until}", "until" to untilText(sub.expire))) + daysLeftNote
    // Строка срока рядом со значком часов.
    val until = (if (expired) "${tr("закончилась")} ${untilText(sub.expire)}"
                 else if (d == null) tr("бессрочно")
                 else untilText(sub.expire)) + daysLeftNote
    // Expired takes priority over endsSoon, which is also true for negative d. Otherwise the line
    // uses the brand colour.
    val untilColor = if (expired) BagColors.danger else if (endsSoon) BagColors.warn else BagColors.brand

    // Аватар, имя в 1–2 строки, срок подписки со значком часов, трафик;
    // ниже — строка входа с номером подписки и полоса трафика.
    Column(Modifier.fillMaxWidth()) {
        BagCard(Modifier.fillMaxWidth(), radius = 28.dp) {
            Column(Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(avatar, sub.avatarEmoji, size = 64.dp)
                    Spacer(Modifier.width(14.dp))
                    // weight(1f) gives this column the width left after the 64 dp avatar and 14 dp
                    // spacer, which lets the ellipsis take effect.
                    Column(Modifier.weight(1f)) {
                        // Длинное имя — мельче, не больше двух строк.
                        val nameShown = sub.name.ifEmpty { sub.title.ifEmpty { tr("Подписка BAG") } }
                        // The name falls back to title, then to a fixed label. A name over 16
                        // characters, such as one with 20, drops from 20 sp to 16 sp and its line
                        // height from 24 sp to 20 sp.
                        Text(
                            nameShown,
                            fontSize = if (nameShown.length > 16) 16.sp else 20.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = if (nameShown.length > 16) 20.sp else 24.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Часы перед сроком.
                            BagIcon(BagIcons.Clock, size = 15.dp, color = untilColor)
                            Spacer(Modifier.width(6.dp))
                            Text(until, color = untilColor,
                                fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Spacer(Modifier.height(3.dp))
                        // Без лимита (>0) — просто «Израсходовано X».
                        Text(
                            if (sub.total > 0) trf("{used} из {total}", "used" to formatBytes(sub.used), "total" to formatBytes(sub.total))
                            else trf("Израсходовано {used}", "used" to formatBytes(sub.used)),
                            style = BagTypography.hint.copy(fontSize = 13.5.sp),
                        )
                    }
                }
                // Строка входа (почта или ключ из 12 слов) и номер подписки в плашке.
                if (emailKnown || sub.id.isNotEmpty()) {
                    // The separator block appears if either the login line or the id pill will be
                    // shown.
                    Spacer(Modifier.height(14.dp))
                    HorizontalDivider(thickness = 1.dp, color = BagColors.line)
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // When email is empty but emailKnown is true, the line shows the key icon
                        // and the 12-word key text instead of an address.
                        if (emailKnown) {
                            BagIcon(
                                if (email.isNotEmpty()) BagIcons.Mail else BagIcons.Key,
                                size = 16.dp, color = BagColors.hint,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                if (email.isNotEmpty()) trf("Почта: {email}", "email" to email)
                                else tr("Вход по ключу из 12 слов"),
                                style = BagTypography.hint.copy(
                                    color = BagColors.text.copy(alpha = 0.85f),
                                    fontSize = 13.5.sp,
                                ),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // With no login line, this weighted spacer pushes the id pill to the
                            // right edge.
                            Spacer(Modifier.weight(1f))
                        }
                        if (sub.id.isNotEmpty()) {
                            Spacer(Modifier.width(8.dp))
                            // A 999 dp corner radius is larger than the pill's height, so the ends
                            // come out fully rounded.
                            val pill = RoundedCornerShape(999.dp)
                            // clip comes before background and border here, so the fill stays
                            // inside the rounded shape.
                            Text(sub.id, color = BagColors.text.copy(alpha = 0.9f),
                                fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                modifier = Modifier
                                    .clip(pill)
                                    .background(BagColors.well)
                                    .border(1.dp, BagColors.ink.copy(alpha = 0.12f), pill)
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
                // Общий прогресс трафика — только если лимит известен (>0).
                if (sub.total > 0) {
                    Spacer(Modifier.height(12.dp))
                    // total is positive inside this branch, so the division is safe. The bar turns
                    // to the warning colour at 90%: with total 10 GB, 9 GB used switches it.
                    BagProgressBar(sub.used.toFloat() / sub.total,
                        color = if (sub.used >= sub.total * 0.9) BagColors.warn else BagColors.brand)
                }
            }
        }
        // Кнопки действий под карточкой.
        if (api != null && (onLinkDevice != null || payLinksAllowed)) {
            // The scope is tied to this composition, so coroutines launched from the button are
            // cancelled when the row leaves the screen.
            val scope = rememberCoroutineScope()
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (onLinkDevice != null) {
                    // Each button gets weight(1f): two buttons split the width equally, and a
                    // single one fills it.
                    GlassButton(tr("Вход по QR"), BagIcons.Apps, Modifier.weight(1f), onLinkDevice)
                }
                if (payLinksAllowed) {
                    // api is smart-cast to non-null here because it is a parameter checked in the
                    // enclosing if.
                    GlassButton(tr("Продлить"), BagIcons.Crown, Modifier.weight(1f)) { scope.launch { openCabinetFromSubscription(api) } }
                }
            }
        }
    }
}

/** «Стеклянная» кнопка-пилюля с иконкой и подписью. */
@Composable
private fun GlassButton(text: String, icon: BagIcons, modifier: Modifier, onClick: () -> Unit) {
    // The pill shape is shared by the click area and the glass background so both follow the same
    // outline.
    val shape = RoundedCornerShape(999.dp)
    Row(
        modifier = modifier
            .height(54.dp)
            .bagClickable(shape = shape, onClick = onClick)
            .bagGlass(shape),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BagIcon(icon, size = 20.dp, color = BagColors.text)
        Spacer(Modifier.width(10.dp))
        Text(text, fontSize = 16.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Аватар подписки, скачанный с URL профиля (через api). null, пока не загружен/нет. */
@Composable
private fun rememberAvatar(url: String, api: BagApi?): ImageBitmap? {
    // The state is keyed on url, so a new url starts from null and the previous picture is not
    // shown for it.
    val bmp = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Nothing is fetched when url is empty or api is null, so the result stays null and Avatar
    // falls back to emoji or icon.
    LaunchedEffect(url) {
        if (url.isNotEmpty() && api != null) {
            // A null byte result, a fetch error or a decode error all end up as null rather than
            // an exception.
            bmp.value = runCatching { api.fetchBytes(url)?.decodeToImageBitmap() }.getOrNull()
        }
    }
    return bmp.value
}

/** Аватар подписки: картинка → эмодзи → иконка. */
@Composable
private fun Avatar(bmp: ImageBitmap?, emoji: String, size: Dp = 36.dp) {
    Box(
        Modifier.size(size)
            .clip(CircleShape)
            .background(BagColors.brand.copy(alpha = 0.16f))
            .border(1.dp, BagColors.ink.copy(alpha = 0.12f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Order of precedence: a downloaded bitmap, then a non-empty emoji, then the crown icon.
        when {
            bmp != null -> Image(
                bitmap = bmp, contentDescription = null,
                modifier = Modifier.size(size), contentScale = ContentScale.Crop,
            )
            // The emoji is sized at 55% of the circle; for the 64 dp avatar that gives about 35.2
            // sp. The crown fallback is half the circle, 32 dp.
            emoji.isNotEmpty() -> Text(emoji, fontSize = (size.value * 0.55f).sp)
            else -> BagIcon(BagIcons.Crown, size = size * 0.5f, color = BagColors.brand)
        }
    }
}
