/*
 * Draws a rounded modal card with a round tone badge on top. BagDialog first resolves its
 * alternate parameter names into one set of values, then stacks the badge, title, optional text,
 * bullet list, footnote, extra slot, error line, confirm button and optional dismiss link in a
 * single scrollable column. The busy flag is shared by every exit route: back press, outside tap
 * and the dismiss link all stop working while it is true. BagToneBadge is also public for use on
 * its own.
 */
package pro.zenridor.bag.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.CapFontScale
import pro.zenridor.bag.l10n.tr

/** Круглый бейдж иконки. */
@Composable
fun BagToneBadge(tone: BagTone, icon: BagIcons? = tone.icon, size: Dp = 56.dp) {
    // The fill is drawn at 14% and the border at 32% of the tone colour, and the icon takes 48% of
    // the badge size. For example, a 56 dp badge gets an icon of about 26.9 dp. When icon is null
    // the circle is drawn empty.
    Box(
        Modifier.size(size).clip(CircleShape).background(tone.color.copy(alpha = .14f))
            .border(1.dp, tone.color.copy(alpha = .32f), CircleShape),
        Alignment.Center
    ) { if (icon != null) BagIcon(icon, size * .48f, tone.color) }
}

/** Универсальная glass-модалка: иконка, заголовок, необязательный пункт-список, сноска,
 *  слот произвольного контента, [error] под ним, кнопка подтверждения и (если есть) ссылка-выход. */
@Composable
fun BagDialog(
    tone: BagTone, title: String, text: String? = null,
    confirm: String = "", onConfirm: () -> Unit = {}, onDismiss: () -> Unit,
    dismiss: String? = tr("Отмена"),
    icon: BagIcons? = tone.icon, busy: Boolean = false,
    error: String? = null, extra: (@Composable () -> Unit)? = null,
    items: List<String> = emptyList(), footnote: String? = null,
    message: String? = null, body: String? = null,
    confirmLabel: String? = null, primary: String? = null, onPrimary: (() -> Unit)? = null,
    extraContent: (@Composable () -> Unit)? = null, detailsContent: (@Composable () -> Unit)? = null,
) {
    // The callers name the same parts in several ways: [message]/[body] are the text,
    // [confirmLabel]/[primary] the confirm label, [onPrimary] its click and
    // [extraContent]/[detailsContent] the extra slot. They are read into the first names here.
    @Suppress("NAME_SHADOWING") val text = text ?: message ?: body
    // confirmLabel wins over primary, and primary wins over confirm. If a caller sets none of
    // them, the button gets the empty default label.
    @Suppress("NAME_SHADOWING") val confirm = confirmLabel ?: primary ?: confirm
    // A non-null onPrimary replaces onConfirm completely, so the two are never both called.
    @Suppress("NAME_SHADOWING") val onConfirm = onPrimary ?: onConfirm
    @Suppress("NAME_SHADOWING") val extra = extra ?: extraContent ?: detailsContent
    // While busy, dismiss requests are ignored here and back press and outside taps are also
    // switched off. The user cannot close the dialog until the caller clears busy.
    Dialog(onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !busy, dismissOnClickOutside = !busy)) {
        // The same shape is used for both clip and border, so the outline follows the clipped
        // corners.
        val shape = RoundedCornerShape(28.dp)
        // Children that read LocalContentColor, such as icons without an explicit colour, default
        // to the dialog text colour.
        CompositionLocalProvider(LocalContentColor provides BagColors.text) {
          CapFontScale {
            // clip comes before both backgrounds, so both layers get rounded corners. The nearly
            // opaque base is painted first and the glass gradient on top of it. verticalScroll
            // comes before padding, so the padding scrolls with the content. widthIn caps the card
            // at 400 dp, while fillMaxWidth lets it fill narrower windows.
            Column(
                Modifier.bagAppear().widthIn(max = 400.dp).fillMaxWidth()
                    .clip(shape).background(BagColors.background.copy(alpha = .94f))   // почти солид
                    .background(Brush.verticalGradient(listOf(BagColors.glassTop, BagColors.glassBottom)))
                    .border(1.dp, Brush.verticalGradient(listOf(BagColors.glassEdgeTop, BagColors.glassEdgeBottom)), shape)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 28.dp, end = 24.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BagToneBadge(tone, icon)
                Spacer(Modifier.height(16.dp))
                Text(title, color = BagColors.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center, lineHeight = 24.sp)
                // isNullOrEmpty makes an empty string behave like null, so neither the spacer nor
                // the text appears.
                if (!text.isNullOrEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(text, color = BagColors.text.copy(alpha = .72f), fontSize = 14.5.sp,
                        lineHeight = 21.sp, textAlign = TextAlign.Center)
                }
                if (items.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(BagColors.well).padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.Start) {
                        // Top alignment keeps each tone-coloured bullet level with the first line
                        // of an item that wraps.
                        items.forEach { Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                            Text("•", color = tone.color, fontSize = 14.5.sp, lineHeight = 20.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(it, color = BagColors.text.copy(alpha = .88f), fontSize = 14.sp, lineHeight = 20.sp)
                        } }
                    }
                }
                if (!footnote.isNullOrEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(footnote, color = BagColors.hint, fontSize = 12.5.sp, lineHeight = 17.sp, textAlign = TextAlign.Center)
                }
                // The caller's slot sits between the footnote and the error. This keeps an error
                // message directly above the confirm button.
                if (extra != null) { Spacer(Modifier.height(16.dp)); extra() }
                // Only null is checked here, so an empty error string still adds the 12 dp gap and
                // an empty text line.
                if (error != null) { Spacer(Modifier.height(12.dp)); Text(error,
                    Modifier.bagShake(error),   // сигнал ошибки — встряска
                    color = BagColors.danger, fontSize = 13.sp, lineHeight = 18.sp, textAlign = TextAlign.Center) }
                Spacer(Modifier.height(24.dp))
                // The danger style is chosen only for BagTone.Danger. busy is passed through to
                // the button.
                BagButton(confirm, onConfirm, busy = busy, danger = tone == BagTone.Danger)
                // Passing null for dismiss removes the link. It then falls to back press and
                // outside taps to reach onDismiss.
                if (dismiss != null) {
                    Spacer(Modifier.height(4.dp))
                    Box(Modifier.fillMaxWidth(), Alignment.Center) {
                        // The link calls onDismiss directly and is disabled while busy, matching
                        // the gate on the dialog's own dismiss request.
                        BagTextButton(dismiss, onDismiss, enabled = !busy,
                            color = BagColors.text.copy(alpha = .80f))
                    }
                }
            }
          }
        }
    }
}
