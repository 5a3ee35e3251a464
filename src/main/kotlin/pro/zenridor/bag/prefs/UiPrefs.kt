package pro.zenridor.bag.prefs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pro.zenridor.bag.domain.nowEpochMillis
import pro.zenridor.bag.l10n.L10n

val themes = listOf("brand", "auto", "day", "night")

/**
 * Device UI preferences backed by [PrefsStore], exposed as Compose state. Applying the chosen
 * language goes through L10n.apply().
 */
class UiPrefs(
    private val store: PrefsStore,
    private val systemLang: String,
    private val defaultScale: Float = 1f,
) {
    var language by mutableStateOf(store.get("language") ?: "system") ; private set      // "system" or a language code
    // Defaults to on: only an explicit "false" turns it off.
    var matrix by mutableStateOf(store.get("matrix") != "false")
    var theme by mutableStateOf(
        store.get("theme")?.let { if (it in themes) it else "brand" } ?: "brand",
    ) ; private set
    var gameOverlay by mutableStateOf(store.get("gameOverlay") != "false") ; private set
    var advanced by mutableStateOf(store.get("advanced") == "true")   ; private set  // default off
    var appIcon by mutableStateOf(store.get("appIcon") ?: "default") ; private set
    // An unparsable stored value falls back to defaultScale.
    var scale by mutableStateOf(store.get("scale")?.toFloatOrNull() ?: defaultScale); private set  // reading-scale multiplier
    // Only the exact strings "true" or "false" give a choice; anything else reads as null.
    var lite by mutableStateOf(store.get("lite")?.toBooleanStrictOrNull()) ; private set // null = no explicit choice
    var disclosureSeen by mutableStateOf(store.get("disclosureSeen") == "true") ; private set
    var lockdownHintHidden by mutableStateOf(store.get("lockdownHintHidden") == "true") ; private set

    init {
        // The stored language is applied once at construction, before any chooseLanguage call.
        L10n.apply(language, systemLang)
    }

    fun chooseLanguage(v: String) {
        language = v
        store.put("language", v)
        L10n.apply(v, systemLang)
    }
    fun chooseLite(v: Boolean) { lite = v; store.put("lite", v.toString()) }
    fun chooseTheme(v: String) { if (v in themes) { theme = v; store.put("theme", v) } }   // unknown themes are ignored
    fun chooseMatrix(v: Boolean) { matrix = v; store.put("matrix", v.toString()) }
    fun chooseGameOverlay(v: Boolean) { gameOverlay = v; store.put("gameOverlay", v.toString()) }
    fun chooseAdvanced(v: Boolean) { advanced = v; store.put("advanced", v.toString()) }
    fun chooseScale(v: Float) { scale = v; store.put("scale", v.toString()) }
    fun chooseAppIcon(v: String) { appIcon = v; store.put("appIcon", v) }

    var permsAsked by mutableStateOf(store.get("permsAsked") == "true") ; private set
    // Plain field, not Compose state, so changing it does not trigger recomposition.
    var freePlanJson: String = store.get("freePlan") ?: "" ; private set        // cached free plan JSON, "" = none
    var lastServerLabel by mutableStateOf(store.get("lastServerLabel") ?: "") ; private set        // last-used server label and country
    var lastServerCountry by mutableStateOf(store.get("lastServerCountry") ?: "") ; private set

    fun markPermsAsked() { permsAsked = true; store.put("permsAsked", "true") }
    /** Stores the free plan JSON, or "" to clear it. */
    fun rememberFreePlan(json: String) { if (json != freePlanJson) { freePlanJson = json; store.put("freePlan", json) } }
    /** Clears the account-bound values (cached free plan and last server). Other preferences are untouched. */
    fun forgetAccount() { lastServerLabel = ""; lastServerCountry = ""; store.put("lastServerLabel", ""); store.put("lastServerCountry", ""); freePlanJson = ""; store.put("freePlan", "") }
    fun rememberLastServer(label: String, country: String) {
        // An empty label never overwrites the stored server, and an unchanged pair skips the
        // write.
        if (label.isNotEmpty() && (label != lastServerLabel || country != lastServerCountry)) { lastServerLabel = label; lastServerCountry = country; store.put("lastServerLabel", label); store.put("lastServerCountry", country) }
    }

    fun hideLockdownHint() { lockdownHintHidden = true; store.put("lockdownHintHidden", "true") }

    // Free-plan nudge snoozes per stage ("near", "out"), as epoch ms; Compose state, so a snooze hides the card at once.
    private val nudgeSnoozes = mutableStateMapOf<String, Long>()
    /** Time until which the nudge of [stage] stays hidden; 0 = never snoozed. */
    fun nudgeSnoozedUntil(stage: String): Long = nudgeSnoozes[stage] ?: store.get("nudgeSnoozedUntil.$stage")?.toLongOrNull() ?: 0L
    fun snoozeNudge(stage: String, until: Long) { nudgeSnoozes[stage] = until; store.put("nudgeSnoozedUntil.$stage", until.toString()) }
    /** "Not now": hides the stage for one day once the plan is used up ([out]), otherwise for seven. */
    fun dismissNudge(stage: String, out: Boolean) = snoozeNudge(stage, nowEpochMillis() + if (out) 86_400_000L else 604_800_000L)

    /** Restores the UI preferences to their defaults and persists them. */
    fun resetAll() {
        // Each choose call writes to the store immediately, so a reset is persisted step by step.
        chooseLanguage("system"); chooseMatrix(true); chooseGameOverlay(true); chooseAdvanced(false)
        chooseScale(defaultScale); chooseAppIcon("default"); chooseTheme("brand")
        // Stored as "" rather than removed; toBooleanStrictOrNull turns "" back into null on the
        // next load.
        lite = null; store.put("lite", "")   // null = no explicit choice
    }

    fun markDisclosureSeen() { disclosureSeen = true; store.put("disclosureSeen", "true") }

    /** Records a notification id in a capped list (last 100 ids). Returns false if it was already recorded. */
    fun markNotified(id: String): Boolean {
        // Ids are kept as one comma-joined string, so an id containing a comma would be split into
        // pieces on the next read and never match.
        val ids = (store.get("notified") ?: "").split(",").filter { it.isNotEmpty() }
        if (id in ids) return false
        // Appends before trimming, so the newest id always survives; with 100 stored ids, adding
        // one drops the oldest and keeps 100.
        store.put("notified", (ids + id).takeLast(100).joinToString(","))
        return true
    }

    /** Ids already shown on the home screen (same capped list as [markNotified]). */
    val homeShown: Set<String> get() = (store.get("homeShown") ?: "").split(",").filter { it.isNotEmpty() }.toSet()
    fun markHomeShown(id: String) {
        val ids = (store.get("homeShown") ?: "").split(",").filter { it.isNotEmpty() }
        // Same cap as notified, but no result is returned; repeat calls for a known id write
        // nothing.
        if (id !in ids) store.put("homeShown", (ids + id).takeLast(100).joinToString(","))
    }
}
