/*
 * Holds three ready-made composable lambdas for the home screen, each created once with the
 * object: a matrix rain background in the brand colour, a bold centred single-line title, and a 16
 * dp refresh icon in emerald text colour. The title shrinks its font in 1 sp steps from 32 sp to
 * no lower than 18 sp to fit one line.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.MatrixRain

/**
 * The background lambda has an AnimatedVisibilityScope receiver, so it can only be invoked inside
 * an animated visibility content block; the title lambda takes its text as its only argument.
 */
internal object `ComposableSingletons$HomeScreenKt` {

    // Фон «матричный дождь» в фирменном цвете.
    internal val `lambda$-809357204`: @Composable AnimatedVisibilityScope.() -> Unit = {
        MatrixRain(BagColors.brand, 0.62f)
    }

    // Заголовок в одну строку с автоподбором размера шрифта от 18 до 32 sp.
    internal val `lambda$-1415897539`: @Composable (String) -> Unit = { t ->
        BasicText(
            t,
            style = BagTypography.title.copy(
                color = BagColors.text,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            softWrap = false,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(18.sp, 32.sp, 1.sp),
        )
    }

    // Иконка обновления.
    internal val `lambda$1625392313`: @Composable () -> Unit = {
        BagIcon(BagIcons.Refresh, 16.dp, BagColors.emeraldText)
    }
}
