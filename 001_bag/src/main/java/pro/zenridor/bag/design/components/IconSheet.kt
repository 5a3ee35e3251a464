/*
 * Maps app-icon ids to preview drawables and shows the available icons in a modal bottom sheet for
 * the user to choose from. IconSheet narrows appIcons by masksAllowed and lays the choices out as
 * wrapping tiles. Each tile shows its preview from iconPreview and its translated title. The tile
 * whose id equals current gets a brand-coloured border. Tapping a tile hands its AppIconChoice to
 * onPick, and dismissing the sheet calls onDismiss; the highlight depends only on the current
 * value passed in.
 */
package pro.zenridor.bag.design.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

/** Drawable превью по id иконки. */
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
 * Пикер иконки приложения.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconSheet(current: String, onDismiss: () -> Unit, onPick: (AppIconChoice) -> Unit) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Если маски запрещены, показываем только иконки без mask.
    val shown = if (masksAllowed) appIcons else appIcons.filter { it.mask == null }
    // A swipe-down or a tap outside the sheet is reported only through onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = state,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = BagColors.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // Top padding is zero because the drag handle above already supplies spacing.
        Column(Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp)) {
            Text(tr("Иконка приложения"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // The hint wording follows the same masksAllowed flag as the filtering, and both
            // variants go through tr.
            Text(
                tr(if (masksAllowed) "Другая иконка меняет вид и название на рабочем столе; " +
                    "в системных настройках приложение по-прежнему называется BAG."
                else "Стиль иконки на рабочем столе; название остаётся BAG."),
                style = BagTypography.hint,
            )
            Spacer(Modifier.height(14.dp))
            // FlowRow wraps tiles onto new rows as the width runs out, with 12dp gaps in both
            // directions.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { shown.forEach { c ->
                val shape = RoundedCornerShape(16.dp)
                // Selection is plain id equality with current, so an id that matches no shown
                // choice leaves every tile unhighlighted. Clip comes before the click modifier so
                // the ripple stays inside the rounded shape. remember(onPick, c) keeps the same
                // click lambda across recompositions until onPick or the choice changes.
                Column(
                    Modifier.width(84.dp).clip(shape)
                        .border(2.dp, if (c.id == current) BagColors.brand else Color.Transparent, shape)
                        .bagClickable(shape = shape, haptic = true, onClick = remember(onPick, c) { { onPick(c) } })
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // iconPreview returns icon_default for any id outside its list, so a choice
                    // without its own drawable still renders. The title below serves as the label,
                    // so the image has no content description.
                    Image(painter = painterResource(iconPreview(c.id)), contentDescription = null,
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)))
                    Spacer(Modifier.height(4.dp))
                    // Titles may wrap to two lines and are cut with an ellipsis beyond that.
                    Text(tr(c.title), fontSize = 10.5.sp, lineHeight = 12.sp, maxLines = 2,
                        overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                }
            } }
        }
    }
}
