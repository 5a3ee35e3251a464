/*
 * Shows a modal bottom sheet of app icon variants as tappable tiles, each with a preview image and
 * a title, and maps icon ids to preview drawables. IconSheet filters appIcons by masksAllowed,
 * outlines the tile whose id equals current, and passes the tapped AppIconChoice to onPick. It
 * never hides the sheet after a pick, so closing is left to the caller. Previews come from
 * iconPreview, where an unlisted id falls back to the default drawable. The drag handle is the
 * shared iconSheetHandle lambda.
 */
package pro.zenridor.bag.design.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.AppIconChoice
import pro.zenridor.bag.platform.appIcons
import pro.zenridor.bag.platform.masksAllowed
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.icon_blue
import pro.zenridor.bag.res.icon_calc
import pro.zenridor.bag.res.icon_clock
import pro.zenridor.bag.res.icon_default
import pro.zenridor.bag.res.icon_light
import pro.zenridor.bag.res.icon_mono
import pro.zenridor.bag.res.icon_neon
import pro.zenridor.bag.res.icon_notes
import pro.zenridor.bag.res.icon_outline
import pro.zenridor.bag.res.icon_purple
import pro.zenridor.bag.res.icon_weather

/** Превью-ресурс иконки по её id; неизвестный id даёт иконку по умолчанию. */
fun iconPreview(id: String): DrawableResource = when (id) {
    "outline" -> Res.drawable.icon_outline
    "purple" -> Res.drawable.icon_purple
    "blue" -> Res.drawable.icon_blue
    "calc" -> Res.drawable.icon_calc
    "mono" -> Res.drawable.icon_mono
    "neon" -> Res.drawable.icon_neon
    "clock" -> Res.drawable.icon_clock
    "light" -> Res.drawable.icon_light
    "notes" -> Res.drawable.icon_notes
    "weather" -> Res.drawable.icon_weather
    else -> Res.drawable.icon_default
}

/**
 * Нижний лист выбора иконки приложения. [current] — id текущей иконки,
 * выбранный вариант передаётся в [onPick].
 *
 * Если маски не поддерживаются ([masksAllowed]), в списке остаются только
 * варианты без маски, а пояснение под заголовком меняется.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconSheet(current: String, onDismiss: () -> Unit, onPick: (AppIconChoice) -> Unit) {
    // With skipPartiallyExpanded the sheet opens straight to full height, with no half-height
    // stop. The state is remembered across recompositions.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Без поддержки масок показываем только иконки без маски.
    val choices = if (masksAllowed) appIcons else appIcons.filter { it.mask == null }
    // onDismissRequest runs when the user swipes the sheet down or taps outside it. Only the top
    // corners are rounded because the sheet rises from the bottom edge.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = BagColors.surface,
        dragHandle = iconSheetHandle,
    ) {
        // There is no top padding because the drag handle already adds 12dp of space below itself.
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            Text(tr("Иконка приложения"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // The hint depends on the same masksAllowed flag that filtered choices, so the text
            // always matches the list shown under it.
            Text(
                tr(
                    if (masksAllowed) {
                        "Другая иконка меняет вид и название на рабочем столе; " +
                        "в системных настройках приложение по-прежнему называется BAG."
                    } else {
                        // Без масок доступны только плоские иконки, отсюда иное пояснение.
                        "Стиль иконки на рабочем столе; название остаётся BAG."
                    }
                ),
                style = BagTypography.hint,
            )
            Spacer(Modifier.height(14.dp))
            // Tiles wrap into rows. On a 360dp-wide screen the 32dp of side padding leaves 328dp:
            // three tiles take 3·84 + 2·12 = 276dp, while four would need 372dp, so each row holds
            // three.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Selection compares plain id strings. If current matches no shown choice, for
                // example a masked icon that was filtered out, no tile is outlined.
                choices.forEach { c ->
                    val selected = c.id == current
                    // Clipping comes before the border and click handler so the ripple stays
                    // inside the rounded tile. The border is always drawn, transparent when the
                    // tile is not selected, so selecting a tile does not change its size. The
                    // final padding keeps the content inside the border.
                    Column(
                        modifier = Modifier
                            .width(84.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .border(2.dp, if (selected) BagColors.brand else Color.Transparent,
                                RoundedCornerShape(16.dp))
                            .bagClickable(shape = RoundedCornerShape(16.dp), enabled = true) { onPick(c) }
                            .padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The image has no content description because the title text below it
                        // already names the icon.
                        Image(
                            painter = painterResource(iconPreview(c.id)),
                            contentDescription = null,
                            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)),
                        )
                        Spacer(Modifier.height(4.dp))
                        // At most two 12sp lines with an ellipsis keep every tile the same maximum
                        // height. Longer titles are cut rather than pushing the row taller.
                        Text(
                            tr(c.title),
                            fontSize = 10.5.sp,
                            lineHeight = 12.sp,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Same drag handle as in ComposableSingletonsBagComponents; a change to its size, padding or
 * colour must be made in both places to keep sheets matching.
 */
// Drag handle shown at the top of the icon sheet
internal val iconSheetHandle: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .padding(top = 12.dp, bottom = 12.dp)
            .size(width = 36.dp, height = 4.dp)
            .clip(
                shape = RoundedCornerShape(2.dp)
            )
            .background(color = BagColors.hint.copy(alpha = 0.4f))
    )
}
