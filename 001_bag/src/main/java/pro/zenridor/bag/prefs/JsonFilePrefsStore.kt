package pro.zenridor.bag.prefs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Desktop / CLI UI PrefsStore backed by a JSON file under the BAG config dir.
 *
 * Path:
 *   - Windows: %APPDATA%\BAG\ui.json
 *   - Linux/macOS: $XDG_CONFIG_HOME/bag/ui.json (or $HOME/.config/bag/ui.json)
 *
 * Thread-safety: the backing Map is a plain MutableMap with no synchronisation.
 */
class JsonFilePrefsStore(private val file: File = defaultFile()) : PrefsStore {

    private val values: MutableMap<String, JsonPrimitive> = run {
        val parsed = runCatching {
            val raw = file.readText()
            // Any read or parse failure, including a missing file or a top-level value that is not
            // an object, leaves the store empty instead of failing construction.
            Json.parseToJsonElement(raw) as JsonObject
        }.getOrNull()
        // A nested array or object makes jsonPrimitive throw outside runCatching, so construction
        // fails.
        parsed?.mapValues { it.value.jsonPrimitive }?.toMutableMap() ?: mutableMapOf()
    }

    override fun get(key: String): String? {
        val prim = values[key] ?: return null
        // A JSON null has no content and no boolean, so it reads as absent.
        return prim.contentOrNull ?: prim.booleanOrNull?.toString()
    }

    override fun put(key: String, value: String) {
        // Store "true"/"false" as JSON booleans, everything else as strings.
        values[key] = when (value) {
            "true"  -> JsonPrimitive(true)
            "false" -> JsonPrimitive(false)
            else    -> JsonPrimitive(value)
        }
        // Best-effort flush — disk write failures are ignored.
        runCatching {
            file.parentFile?.mkdirs()
            // The whole map is rewritten on every put; a failed write leaves the in-memory value
            // set but unsaved.
            file.writeText(Json.encodeToString(JsonObject.serializer(), JsonObject(values)))
        }
    }

    companion object {
        /** Default ui.json path: %APPDATA%\BAG\ui.json on Windows; $XDG/bag/ui.json elsewhere. */
        fun defaultFile(): File {
            return File(configDir(), "ui.json")
        }

        fun configDir(): File {
            val appdata = System.getenv("APPDATA")
            // APPDATA alone is not enough; a non-Windows os.name falls through to the XDG path.
            if (appdata != null && (System.getProperty("os.name") ?: "").startsWith("Windows")) {
                return File(appdata, "BAG")
            }
            // With neither HOME nor user.home the path becomes relative, e.g. ./.config/bag.
            val home = System.getenv("HOME") ?: System.getProperty("user.home") ?: "."
            val xdg = System.getenv("XDG_CONFIG_HOME") ?: "$home/.config"
            return File("$xdg/bag")
        }
    }
}
