/*
 * Renders a modal confirmation dialog in the app's glass style, stacking a tinted circular badge,
 * title, optional text, bulleted list, footnote, caller-supplied content, error line, a primary
 * button and an optional text button. BagDialog draws its badge through BagToneBadge, so one tone
 * sets the colour of the badge, the bullets and, for Danger, the primary button. The busy flag
 * reaches three places: window dismiss requests are ignored, back press and outside taps are
 * switched off, and the cancel button is disabled. Each optional section brings its own leading
 * spacer, so a missing section leaves no gap.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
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

/** Иконка в круге цвета тона. */
@Composable
fun BagToneBadge(tone: BagTone, icon: BagIcons? = tone.icon, size: Dp = 56.dp) {
    // Fill and border use the tone colour at alpha 0.14 and 0.32. The icon is 0.48 of the badge
    // size, so the default 56dp gives a 26.88dp icon. With a null icon only the tinted circle is
    // drawn.
    Box(
        Modifier.size(size).clip(CircleShape)
            .background(tone.color.copy(alpha = 0.14f))
            .border(1.dp, tone.color.copy(alpha = 0.32f), CircleShape),
        contentAlignment = Alignment.Center,
    ) { if (icon != null) BagIcon(icon, size * 0.48f, tint = tone.color) }
}

/**
 * Диалог в стиле Bag: большой скруглённый стеклянный листок с иконкой,
 * заголовком, текстом, маркированным списком [items], основной кнопкой и
 * кнопкой отмены. [tone] задаёт цвет иконки и маркеров; у [BagTone.Danger]
 * основная кнопка красная. [busy] блокирует закрытие. [footnote] — мелкая
 * приглушённая строка под [items].
 */
@Composable
fun BagDialog(
    tone: BagTone,
    title: String,
    text: String?,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismiss: String? = tr("Отмена"),
    icon: BagIcons? = tone.icon,
    busy: Boolean = false,
    error: String? = null,
    extra: (@Composable () -> Unit)? = null,
    items: List<String> = emptyList(),
    footnote: String? = null,
) {
    // Keying remember on busy and onDismiss rebuilds the lambda whenever either changes. Without
    // the busy key, a lambda made while idle would still call onDismiss after busy turned true.
    val guardedDismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    Dialog(
        onDismissRequest = guardedDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy,
        ),
    ) {
        val shape = RoundedCornerShape(28.dp)
        // Content passed through extra inherits BagColors.text as its default content colour.
        CompositionLocalProvider(LocalContentColor provides BagColors.text) {
          CapFontScale {
          // Modifier order matters here. clip comes before both backgrounds so the fills follow
          // the 28dp corners. The 0.94-alpha base sits under the glass gradient. widthIn with
          // fillMaxWidth fills the available width but stops at 400dp. verticalScroll comes before
          // padding so the padding scrolls along with the content.
          Column(
            Modifier.bagAppear()
                .widthIn(max = 400.dp).fillMaxWidth()
                .clip(shape)
                .background(BagColors.background.copy(alpha = 0.94f))
                .background(Brush.verticalGradient(listOf(BagColors.glassTop, BagColors.glassBottom)))
                .border(1.dp, Brush.verticalGradient(listOf(BagColors.glassEdgeTop, BagColors.glassEdgeBottom)), shape)
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 28.dp, end = 24.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            BagToneBadge(tone, icon)

            Spacer(Modifier.height(16.dp))
            Text(
                title,
                color = BagColors.text,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
            )
            // Null and empty strings count as absent, so neither adds a spacer. The footnote check
            // works the same way.
            if (!text.isNullOrEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text,
                    color = BagColors.text.copy(alpha = 0.72f),
                    fontSize = 14.5.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp,
                )
            }
            if (items.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(BagColors.well)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each item gets its own row. Top alignment keeps the bullet level with the
                    // first line when an item wraps, and both texts share a 20sp line height.
                    items.forEach { item ->
                        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                            Text("•", color = tone.color, fontSize = 14.5.sp, lineHeight = 20.sp)
                            Spacer(Modifier.width(8.dp))
                            Text(item, color = BagColors.text.copy(alpha = 0.88f), fontSize = 14.sp, lineHeight = 20.sp)
                        }
                    }
                }
            }
            if (!footnote.isNullOrEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    footnote,
                    color = BagColors.hint,
                    fontSize = 12.5.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
            }

            // Caller content goes below the footnote and above any error, with a 16dp gap.
            if (extra != null) {
                Spacer(Modifier.height(16.dp))
                extra()
            }
            // Only null is checked here, so an empty error string still adds the 12dp spacer.
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    error, Modifier.bagShake(error), color = BagColors.danger, fontSize = 13.sp,
                    textAlign = TextAlign.Center, lineHeight = 18.sp,
                )
            }

            Spacer(Modifier.height(24.dp))
            // The busy state is passed to the button. The red variant is chosen only when tone
            // equals BagTone.Danger. onConfirm is passed through without the busy guard used for
            // dismissal.
            BagButton(confirm, onConfirm, busy = busy, danger = tone == BagTone.Danger)
            // Passing null for dismiss removes the cancel button; the default label goes through
            // tr.
            if (dismiss != null) {
                Spacer(Modifier.height(4.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The raw onDismiss is used, not guardedDismiss. Blocking while busy depends
                    // only on enabled = !busy.
                    BagTextButton(dismiss, onDismiss, enabled = !busy, BagColors.text.copy(alpha = 0.8f))
                }
            }
          }
        }
        }
    }
}
