/*
 * Runs a support chat screen that keeps every chat bubble in one snapshot list, fed by two
 * sources: an endless background poll and the send button's own request with its short burst of
 * fast polling. A send first adds a local pending bubble. merge later swaps it for the server's
 * echo and appends any new messages, and lastId supplies the poll cursor while skipping pending
 * bubbles. A first row fetches a short support code on tap, remembers when it was fetched and
 * copies it while it is still valid. All state lives in remembered values inside SupportScreen,
 * and the error notice is shared by polling, sending and code fetching.
 */
package pro.zenridor.bag.presentation.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.data.api.SupportCode
import pro.zenridor.bag.data.api.SupportMessage
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.LeaveGuard
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Чат поддержки: список сообщений + поле ввода. */
private const val POLL_MS = 15_000L   // редкий фонового опрос
/**
 * Used only inside a send's coroutine, so this fast loop can run while the background loop keeps
 * polling at its own interval, and both merge into the same list.
 */
private const val FAST_MS = 2_500L    // быстрый, сразу после отправки
private const val FAST_TRIES = 36     // ~90 с на ожидание ответа

/** Серверное сообщение → бабл чата. */
private fun SupportMessage.bubble(): Bubble =
    Bubble(id, from == "user", from == "staff", text)

/**
 * Takes everything from tunnel.api. The screen holds no state outside this composition, so leaving
 * the screen drops the whole history and the next visit starts polling from an empty cursor.
 */
@Composable
fun SupportScreen(tunnel: ApiTunnelController) {
    // The order of this list is the display order, and merge only appends, so server messages
    // appear in the order they arrive.
    val bubbles = remember { mutableStateListOf<Bubble>() }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var typing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Becomes true after the first poll attempt, whether it succeeds or fails. It shows the
    // greeting and limits poll errors to that first attempt, so later poll failures are silent.
    var loaded by remember { mutableStateOf(false) }
    // Код для поддержки в Telegram: получаем по нажатию и даём скопировать.
    var code by remember { mutableStateOf<SupportCode?>(null) }
    var codeBusy by remember { mutableStateOf(false) }
    var codeCopied by remember { mutableStateOf(false) }
    // Wall-clock milliseconds at the moment the code was fetched. Together with expiresIn, which
    // is in seconds, it decides whether a tap copies the code or fetches a new one.
    var codeAt by remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current

    // Уйти с недопечатанным сообщением — спросить подтверждение.
    LeaveGuard(draft.isNotBlank())

    // Дотянуть последние сообщения раз в POLL_MS; перед каждым запросом
    // ждём, пока чат на экране.
    LaunchedEffect(Unit) {
        // The loop only ends when the effect is cancelled because the composable leaves the
        // composition.
        while (true) {
            awaitOnScreen()
            // If no confirmed bubble exists yet, lastId yields an empty cursor.
            runCatching { tunnel.api.supportMessages(after = lastId(bubbles)) }.onSuccess { resp ->
                merge(bubbles, resp.messages)   // держит историю, не стирает
                typing = resp.agentTyping
                // The error is cleared only before the first success, so later polls do not wipe
                // an error raised by a send or a code fetch.
                if (!loaded) error = null
                loaded = true
            }.onFailure {
                if (!loaded) error = humanError(it.message)
                loaded = true
            }
            delay(POLL_MS)
        }
    }

    // Автоскролл вниз при новых сообщениях и при появлении «печатает…».
    LaunchedEffect(bubbles.size, typing) {
        // Scrolls to the last item of the whole list, not the last bubble. For example, the code
        // row, 3 bubbles and the typing row make 5 items, so the target index is 4.
        if (bubbles.isNotEmpty()) listState.animateScrollToItem(
            (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0),
        )
    }
    // Открылась/закрылась клавиатура → сдвинулся вьюпорт: досунуть список до
    // низа, иначе последние сообщения под полем ввода не видны.
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // derivedStateOf makes the value change only when the keyboard flips between open and closed,
    // not on every inset frame. Keying remember on density rebuilds it if density changes.
    val keyboardOpen by remember(density) {
        derivedStateOf { imeInsets.getBottom(density) > 0 }
    }
    // Uses an instant scroll rather than an animated one, so the list keeps up with the viewport
    // as the keyboard resizes it.
    LaunchedEffect(keyboardOpen) {
        if (keyboardOpen && bubbles.isNotEmpty()) {
            listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
        }
    }
    // Погасить «Скопировано» через пару секунд.
    LaunchedEffect(codeCopied) { if (codeCopied) { delay(1800); codeCopied = false } }

    // The list takes all space left over by its weight, and the notice and input row stay pinned
    // below it.
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Короткий код для поддержки в Telegram — первая строка чата. По
            // нажатию получает/показывает код аккаунта и предлагает скопировать.
            item("code") {
                // Copied into a local val so the lambdas below can smart-cast it and all read the
                // same snapshot.
                val c = code
                // In the subtitle, code "123456" becomes "123 456" through chunked(3). An
                // expiresIn of 90 gives 90/60 = 1 minute, and 30 gives 0, which is raised to 1.
                BagRow(
                    title = tr("Код для поддержки в Telegram"),
                    subtitle = when {
                        c == null -> tr("Нажмите, чтобы получить")
                        codeCopied -> tr("Скопировано")
                        else -> trf(
                            "{code} · действует {min} мин",
                            "code" to c.code.chunked(3).joinToString(" "),
                            "min" to (c.expiresIn / 60).coerceAtLeast(1).toString(),
                        )
                    },
                    leading = { BagIcon(BagIcons.Copy, size = 20.dp, tint = BagColors.brand) },
                    trailing = {
                        if (c != null) BagIcon(BagIcons.Copy, size = 18.dp, tint = BagColors.hint)
                    },
                    onClick = {
                        when {
                            // While the held code is still valid, tapping only copies it; once it
                            // has expired, a tap requests a new code.
                            c != null && System.currentTimeMillis() - codeAt < c.expiresIn * 1000L -> { clipboard.setText(AnnotatedString(c.code)); codeCopied = true }
                            // If the held code has expired or is missing and a fetch is already
                            // running, neither branch matches and the tap does nothing. With
                            // expiresIn 300, a tap 301 s after codeAt fetches a new code.
                            !codeBusy -> scope.launch {
                                codeBusy = true
                                // A failed fetch shows an error but keeps the old code, so the row
                                // still shows the expired value until a later fetch succeeds.
                                runCatching { tunnel.api.supportCode() }
                                    .onSuccess { code = it; codeAt = System.currentTimeMillis(); error = null }
                                    .onFailure { error = humanError(it.message) }
                                codeBusy = false
                            }
                        }
                    },
                )
            }
            // Waits for loaded so the greeting does not flash before the first poll has answered.
            if (loaded && bubbles.isEmpty()) item("hello") {
                Text(
                    tr("Опишите вопрос или проблему — ответим в ближайшее время."),
                    color = BagColors.hint,
                    fontSize = 14.sp,
                )
            }
            // Keyed by id. The pending bubble's "c…" id differs from the server id, so merge's
            // swap shows up as one item leaving and another arriving, both animated.
            items(bubbles, key = { it.id }) { b ->
                BubbleView(b, Modifier.animateItem())
            }
            // «Печатает…» только пока последний пузырь наш (ответа ещё нет).
            if (typing && bubbles.lastOrNull()?.let { it.mine } != false) item("typing") {
                Text(
                    tr("Печатает…"),
                    color = BagColors.hint,
                    fontSize = 13.sp,
                )
            }
        }
        error?.let { e ->
            Box(
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) { BagNotice(e, BagColors.danger, BagIcons.XCircle) }
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // An edit that would push the draft past 4000 characters is dropped whole. A paste
            // that makes 4001 leaves the draft as it was.
            BagField(
                value = draft,
                onValueChange = { if (it.length <= 4000) draft = it },
                modifier = Modifier.weight(1f),
                placeholder = tr("Сообщение"),
                singleLine = false,
                minLines = 1,
                maxLines = 5,
            )
            Spacer(Modifier.padding(4.dp))
            // The fixed width keeps the button the same size when it switches to its loading
            // state.
            Box(Modifier.width(124.dp), contentAlignment = Alignment.TopStart) {
                BagButton(
                    tr("Отправить"),
                    onClick = {
                        val text = draft.trim()
                        if (text.isEmpty() || sending) return@BagButton
                        val clientId = "c" + Random.nextLong().toString(36).removePrefix("-")
                        bubbles.add(Bubble(clientId, mine = true, staff = false, text = text, pending = true))
                        draft = ""
                        sending = true
                        typing = true       // видим «печатает…» с первого клика
                        error = null
                        scope.launch {
                            // The trimmed text is sent together with clientId, the random base-36
                            // id prefixed with "c" that the pending bubble already carries.
                            runCatching { tunnel.api.sendSupport(text, clientId = clientId) }
                                .onSuccess { resp ->
                                    merge(bubbles, resp.messages)   // заменит pending-пузырь
                                    // Cleared before the fast polling starts, so the button is
                                    // enabled again and a second send can start its own polling
                                    // loop beside this one.
                                    sending = false
                                    // Ответ сразу есть — доверяем ему флаг печатания.
                                    if (resp.messages.any { it.from != "user" }) typing = resp.agentTyping
                                    else {
                                        // Ответа ещё нет — часто опрашиваем, пока не появится
                                        // или не кончатся попытки.
                                        typing = true
                                        // Each try counts even when its request fails, because
                                        // getOrNull turns failures into null and the try is
                                        // silently skipped.
                                        repeat(FAST_TRIES) {
                                            delay(FAST_MS)
                                            val more = runCatching {
                                                tunnel.api.supportMessages(after = lastId(bubbles))
                                            }.getOrNull()
                                            if (more != null) {
                                                merge(bubbles, more.messages)
                                                if (more.messages.any { it.from != "user" }) {
                                                    typing = more.agentTyping
                                                    // Leaves the whole coroutine, skipping the final
                                                    // sending = false, which is harmless because sending
                                                    // was already cleared above.
                                                    return@launch
                                                }
                                            }
                                        }
                                        // Reached only when no non-user message arrived in any
                                        // try. The background poll may later set typing again from
                                        // the server's flag.
                                        typing = false
                                    }
                                }
                                .onFailure { e ->
                                    bubbles.removeAll { it.id == clientId }
                                    draft = text
                                    typing = false
                                    // HTTP 429 gets its own message, and every other failure goes
                                    // through humanError.
                                    error = if (e is ApiException && e.status == 429) tr("Слишком часто. Подождите минуту.") else humanError(e.message)
                                }
                            // Runs after a failure and after a success that did not return early.
                            sending = false
                        }
                    },
                    enabled = draft.isNotBlank() && !sending,
                    loading = sending,
                )
            }
        }
    }
}

/**
 * Places a bubble by the mine flag and shows pending bubbles in the hint colour until merge
 * replaces them.
 */
@Composable
internal fun BubbleView(b: Bubble, modifier: Modifier = Modifier) {
    // Наши — справа в фирменном цвете, остальные — слева в filled-плашке.
    val fromStaff = b.staff
    // Each bubble is capped at 420 dp and pushed to one side. The rest of the full-width row stays
    // empty.
    Box(modifier.fillMaxWidth(), contentAlignment = if (b.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (b.mine) BagColors.brand.copy(alpha = 0.16f) else BagColors.surfaceRaised)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // staff and mine come from separate checks of from. A message whose from is neither
            // "user" nor "staff" is aligned left and has no label.
            if (fromStaff) {
                // Подпись над сообщением сотрудника.
                Text(
                    tr("Сотрудник BAG"),
                    color = BagColors.hint,
                    fontSize = 11.5.sp,
                )
            }
            Text(
                b.text,
                color = if (b.pending) BagColors.hint else BagColors.text,
                fontSize = 15.sp,
            )
        }
    }
    Spacer(Modifier.height(0.dp))
}

/** Последний подтверждённый сервером id — курсор поллинга. Временные
 *  pending-пузыри (client_id «c…») не берём. */
private fun lastId(bubbles: SnapshotStateList<Bubble>): String =
    bubbles.lastOrNull { !it.pending }?.id.orEmpty()

/** Дописать новые сообщения, пропуская уже виденные по id. Своё сообщение
 *  может ещё висеть pending-пузырём со своим client_id — убираем его по
 *  тексту, чтобы не дублировать сообщение. */
private fun merge(bubbles: SnapshotStateList<Bubble>, msgs: List<SupportMessage>) {
    // Example: a pending bubble "c1x" holds "hi". The server returns id "42", from "user", text
    // "hi". No confirmed "42" exists, so the pending bubble is removed and "42" is appended at the
    // end.
    msgs.forEach { m ->
        if (bubbles.any { it.id == m.id && !it.pending }) return@forEach
        if (m.from == "user") {
            // Matching is by exact text, and the pending text was trimmed before sending. If two
            // pending bubbles share a text, the earliest is removed first.
            val pendingIdx = bubbles.indexOfFirst { it.pending && it.text == m.text }
            if (pendingIdx >= 0) bubbles.removeAt(pendingIdx)   // дубль эха
        }
        // Always appends, so a replaced echo moves to the end of the list instead of taking the
        // pending bubble's old position.
        bubbles.add(m.bubble())
    }
}
