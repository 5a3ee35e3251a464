/*
 * Loads a JSON object file once into a map of primitives, serves reads from that map, and rewrites
 * the whole file after each put. The companion derives the default file path from the OS name and
 * environment.
 */
package pro.zenridor.bag.prefs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Desktop persistent key-value store backed by a JSON file in the BAG config dir:
 * Windows: %APPDATA%\BAG  |  otherwise: $XDG_CONFIG_HOME/bag or ~/.config/bag
 * File name: ui.json
 */
class JsonFilePrefsStore(
    private val file: File = defaultFile(),
) : PrefsStore {

    /**
     * Any failure (missing file, non-object root, nested array or object value) yields an empty
     * map, so the next put overwrites the file.
     */
    private val values: MutableMap<String, JsonPrimitive> =
        runCatching {
            val obj = Json.parseToJsonElement(file.readText()) as JsonObject
            obj.mapValues { it.value.jsonPrimitive }.toMutableMap()
        }.getOrElse { mutableMapOf() }

    override fun get(key: String): String? {
        val prim = values[key] ?: return null
        // A JSON null reads as null; a stored boolean true reads back as "true".
        return prim.contentOrNull ?: prim.booleanOrNull?.toString()
    }

    override fun put(key: String, value: String) {
        values[key] = when (value) {
            "true" -> JsonPrimitive(true)
            "false" -> JsonPrimitive(false)
            else -> JsonPrimitive(value)
        }
        // Write errors are swallowed, so the value still lives in memory for this session.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(Json.encodeToString(JsonObject.serializer(), JsonObject(values)))
        }
    }

    companion object {
        fun defaultFile(): File = File(configDir(), "ui.json")

        fun configDir(): File {
            // If APPDATA is unset on Windows, falls through to the HOME-based path.
            val appDataWin = if ((System.getProperty("os.name") ?: "").startsWith("Windows"))
                System.getenv("APPDATA") else null
            if (appDataWin != null) return File(appDataWin, "BAG")
            val home = System.getenv("HOME") ?: System.getProperty("user.home") ?: "."
            val cfgBase = System.getenv("XDG_CONFIG_HOME") ?: "$home/.config"
            return File("$cfgBase/bag")
        }
    }
}
