/*
 * Keeps values in a plain map for the object's lifetime only; nothing is written anywhere.
 */
package pro.zenridor.bag.prefs

/** In-memory prefs store. */
class MemoryPrefsStore : PrefsStore {
    private val m = mutableMapOf<String, String>()
    override fun get(key: String): String? = m[key]
    override fun put(key: String, value: String) { m[key] = value }
}
