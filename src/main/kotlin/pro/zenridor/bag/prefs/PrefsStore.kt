package pro.zenridor.bag.prefs

/**
 * Minimal persistent key-value store for UI / settings state.
 * All methods are non-throwing; a broken store degrades gracefully (no prefs, no crash).
 * Implementations: [JsonFilePrefsStore], [MemoryPrefsStore].
 */
interface PrefsStore {
    /**
     * Returns null when the key was never put or the store could not load it.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
}
