/*
 * Deserializable outcome of a fix action; every field has a default, so absent keys still decode.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// `skipped` может прийти как голый JSON-bool (true) либо строка.
@Serializable
data class DoctorFixResult(
    val fixed: Boolean = false,
    val skipped: JsonElement? = null,
    val error: String = "",
    val report: DoctorReport? = null,
) {
    /**
     * Strings pass through, a bare true becomes a fixed notice, and JSON null, false, numbers,
     * arrays or objects yield an empty string.
     */
    val skippedText: String
        get() = when (val s = skipped) {
            null -> ""
            is JsonPrimitive -> if (s.isString) s.content
                               else if (s.content == "true") "служба пропустила действие"
                               else ""
            else -> ""
        }
}
