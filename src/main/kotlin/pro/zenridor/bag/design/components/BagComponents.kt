package pro.zenridor.bag.design.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.BagRadius

/**
 * Holds composable lambdas as singletons so the same instance is reused on each recomposition
 * instead of being allocated again.
 *
 * A shared no-op slot keeps callers from allocating a fresh empty lambda on each recomposition.
 * Renders nothing; usable where a composable slot is required but no content is wanted.
 */
internal val emptyContent: @Composable () -> Unit = @Composable {}

// Rounded 36x4 handle bar.
// Drag handle shown at the top of a sheet
internal val sheetHandle: @Composable () -> Unit = @Composable {
    // The 12dp vertical padding widens the touch and spacing area around the 4dp bar. The 2dp
    // radius is half its height, so the ends are fully round.
    Box(
        Modifier
            .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 12.dp)
            .size(36.dp, 4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(BagColors.hint.copy(0.4f))
    )
}

/**
 * One line of a [BagGroup]: optional [leading] plate, [title] with an optional [subtitle], an
 * optional [value] text, and an optional [trailing] control. With [onClick] the whole row is
 * clickable; a disabled row is dimmed and ignores clicks.
 *
 * The calls name the same parts in several ways, each doing the same: [label] is the title,
 * [detail] the subtitle, [icon]/[lead]/[leadingContent] the leading mark,
 * [tail]/[trailingContent]/[right]/[accessory] the trailing control, and
 * [onTap]/[onActivate]/[toggle] the click of the row ([toggle] usually from [toggleOf]).
 */
@Composable
fun BagRow(
    title: String? = null,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    titleColor: Color = BagColors.text,
    subtitleColor: Color = BagColors.hint,
    label: String? = null,
    value: String? = null,
    detail: String? = null,
    icon: (@Composable () -> Unit)? = null,
    lead: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    tail: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    right: (@Composable () -> Unit)? = null,
    accessory: (@Composable () -> Unit)? = null,
    onTap: (() -> Unit)? = null,
    onActivate: (() -> Unit)? = null,
    toggle: (() -> Unit)? = null,
) {
    val heading = title ?: label ?: ""
    val below = subtitle ?: detail
    val start = leading ?: icon ?: lead ?: leadingContent
    val end = trailing ?: tail ?: trailingContent ?: right ?: accessory
    val click = onClick ?: onTap ?: onActivate ?: toggle
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (click != null) Modifier.bagClickable(enabled, RectangleShape, onClick = click) else Modifier)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (start != null) {
            start()
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(heading, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
            if (!below.isNullOrEmpty()) {
                Text(below, color = subtitleColor, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        if (!value.isNullOrEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(
                value, Modifier.widthIn(max = 200.dp), color = BagColors.hint, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (end != null) {
            Spacer(Modifier.width(8.dp))
            end()
        }
    }
}

/** A row marked by [icon] as its leading plate. */
@Composable
fun BagRow(title: String, icon: BagIcons) {
    BagRow(title, leading = { BagPlate(icon, BagColors.hint) })
}

/**
 * A titled card of [rows] separated by hairlines; an empty [title] shows no caption. [header] and
 * [items] are the same as [title] and [rows].
 */
@Composable
fun BagGroup(
    title: String = "",
    rows: List<@Composable () -> Unit> = emptyList(),
    icon: BagIcons? = null,
    header: String? = null,
    items: List<@Composable () -> Unit>? = null,
) {
    val caption = header ?: title
    Column(Modifier.fillMaxWidth()) {
        if (caption.isNotEmpty()) {
            Row(Modifier.padding(start = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    BagIcon(icon, 14.dp, BagColors.hint)
                    Spacer(Modifier.width(6.dp))
                }
                Text(caption, color = BagColors.hint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
            }
        }
        Column(Modifier.fillMaxWidth().bagGlass(BagRadius.cardShape, lift = 0.dp)) {
            (items ?: rows).forEachIndexed { i, row ->
                if (i > 0) Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(BagColors.line))
                row()
            }
        }
    }
}

/** A rounded plate with [icon] in [color], used as a row's leading mark. */
@Composable
fun BagPlate(icon: BagIcons, color: Color) {
    Box(
        Modifier.size(32.dp).clip(RoundedCornerShape(BagRadius.plate)).background(color.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) { BagIcon(icon, 18.dp, color) }
}

/** The "opens more" mark at the end of a row. */
@Composable
fun BagChevron() {
    BagIcon(BagIcons.ChevronRight, 18.dp, BagColors.hint)
}

/** The same mark as [BagChevron]. */
@Composable
fun Chevron() = BagChevron()

/** The "opens in the browser" mark at the end of a row. */
@Composable
fun ExternalMark() {
    BagIcon(BagIcons.External, 16.dp, BagColors.hint)
}

/**
 * A tinted message box: [icon] and [text] in [color], an optional bold [title], an [action]
 * button calling [onAction] and a quieter [dismiss] button calling [onDismiss].
 *
 * The calls name the same parts in several ways: [message] is the text, [tone]/[tint] the colour,
 * [actionLabel]/[buttonLabel] the action, [onButtonClick]/[onClick]/[link] its click, and
 * [dismissLabel] the dismiss button.
 */
@Composable
fun BagNotice(
    text: String = "",
    color: Color = BagColors.brand,
    icon: BagIcons = BagIcons.Info,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    title: String? = null,
    dismiss: String? = null,
    onDismiss: (() -> Unit)? = null,
    message: String? = null,
    tone: Color? = null,
    tint: Color? = null,
    actionLabel: String? = null,
    buttonLabel: String? = null,
    onButtonClick: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    link: (() -> Unit)? = null,
    dismissLabel: String? = null,
) {
    // The other names are read into the first ones, so the body below uses one set.
    @Suppress("NAME_SHADOWING") val text = message ?: text
    @Suppress("NAME_SHADOWING") val color = tone ?: tint ?: color
    @Suppress("NAME_SHADOWING") val action = action ?: actionLabel ?: buttonLabel
    @Suppress("NAME_SHADOWING") val onAction = onAction ?: onButtonClick ?: onClick ?: link
    @Suppress("NAME_SHADOWING") val dismiss = dismiss ?: dismissLabel
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(color.copy(alpha = 0.10f))
            .border(1.dp, color.copy(alpha = 0.28f), shape).padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BagIcon(icon, 20.dp, color)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            if (!title.isNullOrEmpty()) {
                Text(title, color = BagColors.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                Spacer(Modifier.height(2.dp))
            }
            Text(text, color = BagColors.text.copy(alpha = 0.88f), fontSize = 13.5.sp, lineHeight = 19.sp)
            val showAction = action != null && onAction != null
            val showDismiss = dismiss != null && onDismiss != null
            if (showAction || showDismiss) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (showAction) BagTextButton(action, onAction, color = color)
                    if (showDismiss) BagTextButton(dismiss, onDismiss, color = BagColors.hint)
                }
            }
        }
    }
}

/** A notice whose action button reads [actionTitle] and calls [action]. */
@Composable
fun BagNotice(text: String, color: Color, icon: BagIcons, actionTitle: String, action: () -> Unit) {
    BagNotice(text, color, icon, action = actionTitle, onAction = action)
}

/**
 * The main call to action. [busy] shows a spinner in place of [text] and ignores taps; [danger]
 * paints it in the danger colour. [loading], [title] and [action] are the same as [busy], [text]
 * and [onClick].
 */
@Composable
fun BagButton(
    text: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    danger: Boolean = false,
    loading: Boolean = false,
    title: String? = null,
    action: (() -> Unit)? = null,
) {
    @Suppress("NAME_SHADOWING") val text = title ?: text
    @Suppress("NAME_SHADOWING") val onClick = action ?: onClick
    @Suppress("NAME_SHADOWING") val busy = busy || loading
    val fill = if (danger) BagColors.danger else BagColors.brand
    val ink = if (danger) Color.White else BagColors.onBrand
    Button(
        onClick = { if (!busy) onClick() },
        modifier = modifier.height(48.dp).handCursor(enabled),
        enabled = enabled,
        shape = BagRadius.controlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = fill, contentColor = ink,
            disabledContainerColor = fill.copy(alpha = 0.35f), disabledContentColor = ink.copy(alpha = 0.6f),
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = ink, strokeWidth = 2.dp)
        else Text(
            text, Modifier.labelRoom(16.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Adds up to [side] on each side of a button's label (24 dp in all with the button's own 8 dp), less
 * where the button is too narrow, so a narrow button gives its width to the label.
 */
private fun Modifier.labelRoom(side: Dp) = layout { measurable, constraints ->
    val label = measurable.measure(constraints.copy(minWidth = 0))
    val room = if (constraints.hasBoundedWidth) constraints.maxWidth - label.width else Int.MAX_VALUE
    val extra = room.coerceIn(0, 2 * side.roundToPx())
    layout(label.width + extra, label.height) { label.place(extra / 2, 0) }
}

/**
 * A text-only button; [leading] is drawn before the text, e.g. an icon or a spinner. [title] and
 * [label] are the same as [text], [tint] as [color].
 */
@Composable
fun BagTextButton(
    text: String = "",
    onClick: () -> Unit,
    enabled: Boolean = true,
    color: Color = BagColors.brand,
    title: String? = null,
    label: String? = null,
    tint: Color? = null,
    leading: @Composable () -> Unit = emptyContent,
) {
    @Suppress("NAME_SHADOWING") val text = title ?: label ?: text
    @Suppress("NAME_SHADOWING") val color = tint ?: color
    Row(
        Modifier.bagClickable(enabled, tint = color, onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Text(text, color = if (enabled) color else color.copy(alpha = 0.4f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A round icon-only button; [size] is the icon size. [iconSize]/[diameter] are the same as [size],
 * [color] as [tint], [action] as [onClick]. While [icon] has only placeholder art, the icon's name
 * is written beside it, so the button can be told apart.
 */
@Composable
fun BagIconButton(
    icon: BagIcons,
    onClick: () -> Unit = {},
    size: Dp = 20.dp,
    tint: Color = BagColors.hint,
    iconSize: Dp? = null,
    color: Color? = null,
    diameter: Dp? = null,
    action: (() -> Unit)? = null,
) {
    val iconDp = iconSize ?: diameter ?: size
    val word = placeholderColor(icon) != null
    Row(
        Modifier.height(iconDp + 16.dp).widthIn(min = iconDp + 16.dp)
            .bagClickable(shape = if (word) RoundedCornerShape(BagRadius.chip) else CircleShape, onClick = action ?: onClick)
            .padding(horizontal = if (word) 6.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BagIcon(icon, iconDp, color ?: tint)
        if (word) Text(icon.name, color = color ?: tint, fontSize = 11.sp, maxLines = 1)
    }
}

/** An on/off switch in the app colours; [onChange] is the same as [onCheckedChange]. */
@Composable
fun BagSwitch(
    checked: Boolean,
    enabled: Boolean = true,
    onChange: ((Boolean) -> Unit)? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange ?: onChange,
        modifier = Modifier.handCursor(enabled),
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = BagColors.switchOn,
            uncheckedThumbColor = BagColors.hint,
            uncheckedTrackColor = BagColors.well,
            uncheckedBorderColor = BagColors.hint.copy(alpha = 0.35f),
        ),
    )
}

/**
 * The click of a row that holds a switch: flips [checked] through [onChange]. A disabled row gets
 * no click.
 */
fun toggleOf(checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit): (() -> Unit)? =
    if (enabled) { { onChange(!checked) } } else null

/** A glass card; with [onClick] the whole card is clickable. [padding] applies inside. */
@Composable
fun BagCard(
    modifier: Modifier = Modifier,
    padding: Dp = 0.dp,
    radius: Dp = BagRadius.card,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    Column(
        modifier
            .bagGlass(shape)
            .then(if (onClick != null) Modifier.bagClickable(shape = shape, onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/**
 * A text field in the app style. It is single-line unless more than one line is allowed through
 * [maxLines] or [singleLine]. [focusRequester], when given, lets the caller move focus into it.
 */
@Composable
fun BagField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leading: (@Composable () -> Unit)? = null,
    minLines: Int = 1,
    maxLines: Int = 1,
    singleLine: Boolean = maxLines == 1,
    autocorrect: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions(autoCorrectEnabled = autocorrect),
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    textStyle: TextStyle = LocalTextStyle.current,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    focusRequester: FocusRequester? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = if (focusRequester != null) modifier.focusRequester(focusRequester) else modifier,
        visualTransformation = visualTransformation,
        textStyle = textStyle,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = BagColors.hint) } },
        leadingIcon = leading,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        minLines = minLines,
        shape = BagRadius.controlShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = BagColors.brand,
            unfocusedBorderColor = BagColors.hint.copy(alpha = 0.35f),
            focusedLabelColor = BagColors.brand,
            unfocusedLabelColor = BagColors.hint,
            cursorColor = BagColors.brand,
            focusedTextColor = BagColors.text,
            unfocusedTextColor = BagColors.text,
        ),
    )
}

/** A thin bar filled to [fraction] (0..1) in [color]; [accent] and [fill] are the same as [color]. */
@Composable
fun BagProgressBar(
    fraction: Float,
    color: Color = BagColors.brand,
    modifier: Modifier = Modifier,
    accent: Color? = null,
    fill: Color? = null,
) {
    Box(modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(BagColors.well)) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().clip(CircleShape).background(accent ?: fill ?: color))
    }
}

/**
 * A selectable list tile: [leading] mark, [title] and [subtitle], then [trailing]. [selected]
 * draws the brand outline; [masked] adds the masking mark; a disabled (or not [active]) tile ignores
 * taps.
 */
@Composable
fun BagTile(
    title: String,
    subtitle: String?,
    leading: @Composable () -> Unit,
    selected: Boolean,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
    masked: Boolean = false,
    enabled: Boolean = true,
    active: Boolean = true,
) {
    val shape = BagRadius.controlShape
    Row(
        Modifier.fillMaxWidth()
            .bagGlass(shape, lift = 0.dp)
            .border(1.5.dp, if (selected) BagColors.brand else Color.Transparent, shape)
            .bagClickable(enabled && active, shape, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = BagColors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = BagColors.hint, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (masked) {
            Spacer(Modifier.width(6.dp))
            BagIcon(BagIcons.Shield, 16.dp, BagColors.hint)
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/** A pill with [icon] and [label], outlined and tinted by [rim]. */
@Composable
fun BagChip(icon: BagIcons, label: String, rim: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(BagRadius.chip)
    Row(
        Modifier.clip(shape).border(1.dp, rim, shape).bagClickable(shape = shape, tint = rim, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BagIcon(icon, 16.dp, rim)
        Spacer(Modifier.width(6.dp))
        Text(label, color = BagColors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** Shows [content] for [target] and cross-fades when the target changes. */
@Composable
fun <T> BagSwap(target: T, content: @Composable (T) -> Unit) {
    AnimatedContent(
        targetState = target,
        transitionSpec = { fadeIn(tween(220, easing = BagMotion.enter)) togetherWith fadeOut(tween(140, easing = BagMotion.exit)) },
        label = "swap",
    ) { content(it) }
}

/** Three pulsing dots shown while a probe runs. */
@Composable
fun ProbingDots() {
    val t = rememberInfiniteTransition()
    val phase = t.animateFloat(0f, 3f, infiniteRepeatable(tween(900), RepeatMode.Restart))
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { i ->
            Box(
                Modifier.size(5.dp)
                    .alpha(if (phase.value.toInt() == i) 1f else 0.3f)
                    .clip(CircleShape).background(BagColors.hint),
            )
        }
    }
}

/**
 * A measured latency: null is not measured yet (a dash), 0 is no answer, otherwise the
 * milliseconds in a colour by speed.
 */
@Composable
fun LatencyText(ms: Int?) {
    val color = when {
        ms == null -> BagColors.hint
        ms <= 0 -> BagColors.danger
        ms < 150 -> BagColors.brand
        ms < 300 -> BagColors.warn
        else -> BagColors.danger
    }
    Text(if (ms == null || ms <= 0) "—" else "$ms ms", color = color, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

/**
 * A bottom sheet that picks one of [options] (id to label); [current] is marked. Picking calls
 * [onPick] with the id; the caller closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickSheet(
    title: String,
    options: List<Pair<String, String>>,
    current: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = BagColors.surface,
        dragHandle = sheetHandle,
    ) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            Text(title, color = BagColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            options.forEach { (id, label) ->
                Row(
                    Modifier.fillMaxWidth().bagClickable(onClick = { onPick(id) }).padding(horizontal = 8.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, color = BagColors.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    if (id == current) BagIcon(BagIcons.CheckCircle, 20.dp, BagColors.brand, filled = true)
                }
            }
        }
    }
}
