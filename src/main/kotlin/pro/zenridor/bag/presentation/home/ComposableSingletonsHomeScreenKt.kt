/*
 * Supplies three fixed composable pieces for the home screen: a brand-coloured matrix rain
 * backdrop meant for an AnimatedVisibility block, a centred bold one-line title, and a 16dp
 * refresh icon in the emerald text colour. The title never wraps; the step-based auto size tries
 * sizes from 32sp down to 18sp in 1sp steps and keeps the largest that fits on one line.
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
 * Each lambda is an object property, so it is built once on first use of the object and the same
 * instance is reused on every recomposition.
 */
internal object ComposableSingletonsHomeScreenKt {
    // Matrix rain background shown inside an AnimatedVisibility block
    val lambda_809357204: @Composable AnimatedVisibilityScope.() -> Unit = {
        MatrixRain(
            BagColors.brand,
            0.45f
        )
    }

    // Centered bold single-line title that shrinks from 32sp down to 18sp to fit
    val lambda_1415897539: @Composable (String) -> Unit = { t ->
        BasicText(
            text = t,
            style = BagTypography.title.copy(
                color = BagColors.text,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            ),
            softWrap = false,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(18.sp, 32.sp, 1.sp)
        )
    }

    // Small refresh icon
    val lambda1625392313: @Composable () -> Unit = {
        BagIcon(
            BagIcons.Refresh,
            16.dp,
            BagColors.emeraldText
        )
    }
}
