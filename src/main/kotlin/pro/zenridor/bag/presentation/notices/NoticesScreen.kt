package pro.zenridor.bag.presentation.notices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Notice
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIconButton
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.bagClickable
import pro.zenridor.bag.domain.safeLink
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.platform.payLinksAllowed
import pro.zenridor.bag.presentation.BackStep

private object BagTab { const val Active = 0; const val Dismissed = 1 }

/** Колокольчик с бейджем непрочитанных. */
@Composable
fun NoticesBell(unread: Int, onClick: () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        BagIconButton(BagIcons.Bell, onClick)
        if (unread > 0) {
            // The badge shows at most three characters: 5 stays "5", while 100 or 150 shows "99+".
            val label = if (unread > 99) "99+" else "$unread"
            // The first clip, background and 2.dp padding draw a ring in the screen background
            // colour around the red pill. This separates it from the bell it overlaps. The 18.dp
            // minimum keeps one digit a circle, and the horizontal padding widens the pill for
            // "99+".
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-2).dp, y = 5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(BagColors.background)
                    .padding(2.dp)
                    .clip(RoundedCornerShape(50))
                    .background(BagColors.danger)
                    .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
                    .padding(horizontal = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Экран «Уведомления»: табы «Активные» / «Прочитанные», «прочитать все» / «очистить»,
 * удаление прочитанного с подтверждением.
 */
@Composable
fun NoticesScreen(store: NoticesStore) {
    val items by store.items.collectAsState()
    val tabState = remember { mutableStateOf(BagTab.Active) }
    var tab by tabState
    var askClear by remember { mutableStateOf(false) }
    // askClear is passed so that back is consumed only while the clear confirmation is open. Its
    // handler only closes the prompt.
    BackStep(askClear) { askClear = false }
    val scope = rememberCoroutineScope()
    val active = items.filter { !it.dismissed }
    val dismissed = items.filter { it.dismissed }

    // Через небольшую задержку после открытия помечаем непросмотренные активные уведомления просмотренными.
    LaunchedEffect(Unit) {
        delay(1500)
        if (active.any { !it.seen }) store.markSeen()
    }

    // With no notices at all, the screen returns early, so the tabs and action row are never
    // shown.
    if (items.isEmpty()) {
        // Пустое состояние: уведомлений нет совсем.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BagIcon(BagIcons.Bell, size = 40.dp, tint = BagColors.hint)
            Spacer(Modifier.height(12.dp))
            Text(tr("Уведомлений пока нет"), textAlign = TextAlign.Center, style = BagTypography.bodyStrong)
            Spacer(Modifier.height(6.dp))
            Text(tr("Здесь будут объявления BAG, входы в аккаунт и новые устройства"),
                textAlign = TextAlign.Center,
                style = BagTypography.hint.copy(fontSize = 13.5.sp, lineHeight = 19.sp))
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        // Сегмент-пилюли Активные / Прочитанные.
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TabChip(tr("Активные"), active.size, tab == BagTab.Active) { tab = BagTab.Active }
            Spacer(Modifier.width(8.dp))
            TabChip(tr("Прочитанные"), dismissed.size, tab == BagTab.Dismissed) { tab = BagTab.Dismissed }
        }
        // Действия по активному табу: «прочитать все» (Active) / «очистить» (Dismissed).
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(40.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (tab == BagTab.Active && active.isNotEmpty())
                BagTextButton(tr("Прочитать все"), { scope.launch { dismissAllNotices(store) } }, color = BagColors.hint)
            // Clear is hidden while its confirmation is open, so the prompt cannot be opened
            // twice.
            if (tab == BagTab.Dismissed && dismissed.isNotEmpty() && !askClear)
                BagTextButton(tr("Очистить"), { askClear = true }, color = BagColors.danger)
        }
        // Инлайн-подтверждение очистки прочитанных.
        if (askClear && tab == BagTab.Dismissed) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                BagNotice(
                    text = tr("Удалить все прочитанные уведомления? Вернуть их будет нельзя."),
                    tint = BagColors.warn,
                    icon = BagIcons.Warning,
                    actionLabel = tr("Удалить"),
                    onAction = { askClear = false; scope.launch { store.clearDismissed() } },
                )
                BagTextButton(tr("Отмена"), { askClear = false })
            }
        }
        val list = if (tab == BagTab.Active) active else dismissed
        if (list.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                BagIcon(if (tab == BagTab.Active) BagIcons.CheckCircle else BagIcons.Bell,
                    size = 34.dp, tint = BagColors.hint)
                Spacer(Modifier.height(10.dp))
                Text(if (tab == BagTab.Active) tr("Новых нет") else tr("Прочитанных нет"),
                    textAlign = TextAlign.Center, style = BagTypography.hint)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each row's state tied to its notice when notices move between
                // tabs.
                items(list, key = { it.id }) { n ->
                    NoticeRow(n = NoticeUi.of(n), dismissed = tab == BagTab.Dismissed,
                        // tab is read when the click happens, so one callback hides a notice
                        // on Active and restores it on Dismissed.
                        onDismiss = DismissNoticeAction(scope, store, n, tabState))
                }
            }
        }
    }
}

@Composable
private fun TabChip(title: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // The selected chip gets a 16% brand tint and the others use the plain surface colour.
    val bg = if (selected) BagColors.brand.copy(alpha = 0.16f) else BagColors.surface
    val fg = if (selected) BagColors.brand else BagColors.hint
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // A zero count is omitted instead of showing "0".
        if (count > 0) {
            Spacer(Modifier.width(6.dp))
            Text("$count", style = TextStyle(fontFeatureSettings = "tnum"),
                color = fg.copy(alpha = 0.75f), fontSize = 12.sp)
        }
    }
}

/**
 * Строка уведомления: цветная иконка-кружок + заголовок (жирный) + текст (вторичный)
 * + время + кнопка «Подробнее» для ссылок. Непрочитанное и не скрытое — с подсветкой в цвете tint.
 * Единое действие: скрыть ↔ вернуть.
 */
@Composable
internal fun NoticeRow(n: NoticeUi, dismissed: Boolean, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Dismissed rows use the hint colour for the icon, circle and link instead of the notice's own
    // tint.
    val tint = if (dismissed) BagColors.hint else n.tint
    val shape = RoundedCornerShape(16.dp)
    // Dismissed notices are never highlighted, even if they are still unread.
    val fresh = n.unread && !dismissed
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (fresh) tint.copy(alpha = 0.07f) else BagColors.surface.copy(alpha = 0.85f))
            .border(1.dp, if (fresh) tint.copy(alpha = 0.3f) else BagColors.text.copy(alpha = 0.05f), shape)
            .padding(start = 14.dp, top = 14.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Иконка в цветном кружке (мягкая заливка tint).
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape)
                .background(tint.copy(alpha = if (dismissed) 0.08f else 0.15f)),
            contentAlignment = Alignment.Center,
        ) { BagIcon(n.icon, size = 19.dp, tint = tint) }

        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the remaining width, so the trailing button keeps its
        // size however long the text is.
        Column(Modifier.weight(1f).padding(top = 1.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(n.title, color = if (dismissed) BagColors.hint else BagColors.text,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
                    modifier = Modifier.weight(1f))
                if (fresh) {
                    Spacer(Modifier.width(7.dp))
                    Box(Modifier.size(7.dp).clip(CircleShape).background(tint))  // точка непрочитанности
                }
            }
            // Empty text or time adds no spacer, so there are no gaps in the row.
            if (n.text.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text(n.text,
                    color = BagColors.text.copy(alpha = if (dismissed) 0.45f else 0.72f),
                    fontSize = 13.5.sp, lineHeight = 19.sp)
            }
            if (n.ago.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(n.ago, color = BagColors.hint, fontSize = 11.5.sp)
            }
            // «Подробнее» открывает ссылку, если она допустима.
            safeLink(n.url, payLinksAllowed)?.let { link ->
                Spacer(Modifier.height(10.dp))
                // A 999.dp radius exceeds half of any plausible height, so the shape is always a
                // full pill.
                val pill = RoundedCornerShape(999.dp)
                Text(
                    tr("Подробнее"),
                    modifier = Modifier
                        .clip(pill)
                        .background(tint.copy(alpha = 0.14f))
                        .bagClickable(shape = pill, color = tint, bounded = true) { openUrl(link) }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = tint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // «Вернуть» для прочитанных, круглая кнопка «скрыть» для активных.
        if (dismissed) {
            BagTextButton(tr("Вернуть"), onDismiss)
        } else {
            BagIconButton(BagIcons.CheckCircle, onDismiss, iconSize = 20.dp, tint = BagColors.hint)
        }
    }
}
