/*
 * Shows a code with a dash after its fourth character, while cursor offsets keep pointing into the
 * raw text.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Показывает код с дефисом после первых 4 символов. */
internal object CodeDash : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val t = text.text
        // With four or fewer characters there is no dash, so text and offsets pass through
        // unchanged.
        if (t.length <= 4) return TransformedText(text, OffsetMapping.Identity)
        val out = "${t.substring(0, 4)}-${t.substring(4)}"
        return TransformedText(
            AnnotatedString(out),
            object : OffsetMapping {
                // For raw "ABCD12", offset 5 (before '2') maps to 6 in "ABCD-12", while offset 4
                // stays 4, before the dash.
                override fun originalToTransformed(offset: Int): Int = if (offset > 4) offset + 1 else offset
                override fun transformedToOriginal(offset: Int): Int =
                    (if (offset > 4) offset - 1 else offset).coerceAtMost(t.length)
            },
        )
    }
}
