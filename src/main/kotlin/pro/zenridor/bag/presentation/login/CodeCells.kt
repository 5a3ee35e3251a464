/*
 * Renders a six-cell verification-code input, where a BasicTextField holds the real text with
 * transparent glyphs and cursor, and its decoration box draws one rounded cell per position
 * showing the matching digit of code. Every edit is reduced to digits and cut to CODE_LEN before
 * it reaches onChange, so the caller owns the code state and passes it back in. A remembered
 * Animatable offset, played as a keyframe shake when shake becomes positive, moves the whole field
 * sideways. The caller's FocusRequester is attached to the field so the caller can move focus to
 * it.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pro.zenridor.bag.design.BagColors

/** The code box-strip: six drawn cells over one hidden digits-only field, shaking whenever
 * [shake] changes to a positive value. */
internal const val CODE_LEN = 6

@Composable
internal fun CodeCells(
    code: String,
    onChange: (String) -> Unit,
    shake: Int,
    enabled: Boolean,
    focus: FocusRequester,
) {
    // The horizontal offset is in dp; graphicsLayer multiplies it by density to get pixels, so the
    // shake covers the same distance on any screen.
    val dx = remember { Animatable(0f) }
    // Keyed on shake, so each new value restarts the effect and cancels a shake still running,
    // while a repeated equal value triggers nothing.
    LaunchedEffect(shake) {
        // Zero or negative values never shake, so the starting value of 0 leaves the field still.
        if (shake > 0) {
            // The target is 0f, so the field always comes to rest where it started.
            dx.animateTo(
                0f,
                keyframes {
                    // The swings shrink and alternate in direction (-14, 12, -9, 6, -3 dp at 50 to
                    // 290 ms), then ease back to 0 by 360 ms.
                    durationMillis = 360
                    -14f at 50
                    12f at 110
                    -9f at 170
                    6f at 230
                    -3f at 290
                },
            )
        }
    }
    // A pasted "12-34 56 78" first becomes "12345678" after the digit filter, then "123456" after
    // take(CODE_LEN).
    BasicTextField(
        value = code,
        onValueChange = { v -> onChange(v.filter(Char::isDigit).take(CODE_LEN)) },
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(color = Color.Transparent), // the drawn cells show the digits
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        cursorBrush = SolidColor(Color.Transparent),
        modifier = Modifier
            .focusRequester(focus)
            .graphicsLayer { translationX = dx.value * density },
        decorationBox = { inner ->
            Box {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    repeat(CODE_LEN) { i ->
                        val ch = code.getOrNull(i)
                        // The highlighted cell is the next empty one, so code "123" highlights
                        // cell 3. When all six are filled, coerceAtMost keeps cell 5 highlighted,
                        // and a disabled field highlights none.
                        val active = i == code.length.coerceAtMost(CODE_LEN - 1) && enabled
                        Box(
                            modifier = Modifier
                                .size(width = 44.dp, height = 54.dp)
                                .background(
                                    BagColors.surfaceRaised,
                                    RoundedCornerShape(12.dp),
                                )
                                .border(
                                    width = if (active) 1.5.dp else 1.dp,
                                    color = if (active) BagColors.brand else BagColors.hint.copy(alpha = 0.3f),
                                    shape = RoundedCornerShape(12.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Positions past the end of code get null from getOrNull and show an
                            // empty string.
                            Text(
                                text = ch?.toString().orEmpty(),
                                style = TextStyle(
                                    color = BagColors.text,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold,
                                ),
                            )
                        }
                    }
                }
                // The field's own transparent text, kept in a 1dp box.
                Box(Modifier.size(1.dp)) { inner() }
            }
        },
    )
}
