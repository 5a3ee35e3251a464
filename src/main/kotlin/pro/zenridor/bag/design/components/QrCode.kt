/*
 * Renders a QR matrix as dark squares on a white rounded tile; the canvas splits its shorter side
 * into equal cells, margin included, and paints each set module.
 */
package pro.zenridor.bag.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.data.api.QrMatrix

@Composable
fun BagQrCode(
    qr: QrMatrix,
    size: Dp = 220.dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(size)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White),
    ) {
        Canvas(modifier = Modifier.size(size)) {
            val total = qr.size + 2 * QUIET
            // A 21-module code gives total 29, so each cell is a twenty-ninth of the canvas's
            // shorter side.
            val cell = this.size.minDimension / total
            val inkDot = Color(0xFF0B0F14)
            // Characters are read as columns of each row; only '1' is painted, anything else stays
            // white.
            qr.rows.forEachIndexed { y, row ->
                row.forEachIndexed { x, ch ->
                    if (ch == '1') {
                        // The extra half pixel lets neighbouring squares overlap, hiding seams
                        // when the cell width is fractional.
                        drawRect(
                            color = inkDot,
                            topLeft = Offset((x + QUIET) * cell, (y + QUIET) * cell),
                            size = Size(cell + 0.5f, cell + 0.5f),
                        )
                    }
                }
            }
        }
    }
}

// Width of the blank margin around the code, in modules.
private const val QUIET = 4
