/*
 * Turns a stream of polled Status values into at most one Notice per poll, keeping track of
 * protection across calls. next records the previous status, handles a fresh pq_unavailable first
 * and keeps the first poll silent. Otherwise it lets decide walk the state machine and passes any
 * result through throttle. The fields protectedSession, lost and gaveUp carry state between polls,
 * so calls must arrive in poll order.
 */
package pro.zenridor.bag.desktop

import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.fallbackServer
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf

/**
 * Решает, о каких переходах статуса пользователь узнаёт нативным тостом,
 * а о каких молчит. Одинаковые заголовки глушатся на cooldownMs.
 */
class RebuildNotices(private val cooldownMs: Long = 15_000) {
    /**
     * Status from the previous call, which can be null; decide compares it with the new one.
     */
    private var prev: Status? = null
    private var polled = false
    /**
     * True once a session has been seen up; every loss notice in decide requires it.
     */
    private var protectedSession = false
    /**
     * Set when a loss notice fires, so loss is reported once until the session is up again or
     * stopped.
     */
    private var lost = false
    /**
     * Keeps the give-up notice to one per loss.
     */
    private var gaveUp = false
    /**
     * Last show time per notice title; one entry per distinct title.
     */
    private val lastShown = mutableMapOf<String, Long>()

    fun next(s: Status?, nowMs: Long): Notice? {
        val before = prev
        prev = s
        val first = !polled
        polled = true
        // Свежая потеря квантовой защиты — сообщаем сразу, с учётом cooldown.
        if (s?.reason == "pq_unavailable" && before?.reason != "pq_unavailable") {
            protectedSession = false
            return throttle(pqNotice, nowMs)
        }
        if (first) {
            // Первый опрос молчит, лишь запоминает, была ли сессия уже под защитой.
            protectedSession = s?.let(::isUp) ?: false
            return null
        }
        return decide(before, s)?.let { throttle(it, nowMs) }
    }

    private fun decide(before: Status?, s: Status?): Notice? {
        // A null status while protected is read as a restart; lost stops it repeating on following
        // null polls.
        if (s == null) {
            if (protectedSession && !lost) {
                lost = true
                return Notice(tr("BAG перезапускается"),
                    tr("Связь вернётся сама через несколько секунд"))
            }
            return null
        }
        // An explicit stop clears all loss tracking and stays silent.
        if (s.state == "offline" && s.reason == "stopped") {
            protectedSession = false
            lost = false
            gaveUp = false
            return null
        }
        if (isUp(s)) {
            val wasUp = before?.let(::isUp) ?: false
            val wasLost = lost
            protectedSession = true
            lost = false
            gaveUp = false
            // Recovery after a reported loss takes priority over a country change. A country
            // change needs both polls up, a non-empty previous profile and a different resolved
            // country, so two profiles in the same country stay silent.
            return when {
                wasLost -> Notice(tr("BAG: снова защищено"), where(s))
                // Смена страны при живой сессии.
                wasUp && before != null && before.profile != s.profile &&
                    before.profile.isNotEmpty()
                    && country(before.profile) != country(s.profile) ->
                    Notice(tr("BAG: страна сменилась"), trf("Сейчас: {country}", "country" to country(s.profile)))
                else -> null
            }
        }
        if (!protectedSession) return null // пользователь сам выключил/не начинал — молчим
        // On the first recovering or offline status after protection, no_network gets its own text
        // and any other reason is reported as a network change.
        if (!lost && (s.state == "recovering" || s.state == "offline")) {
            lost = true
            return if (s.reason == "no_network")
                Notice(tr("BAG: сеть пропала"), guarded(s, tr("Подключусь сам, как только сеть появится")))
            else
                Notice(tr("BAG: сеть сменилась"), guarded(s, tr("Переподключаюсь…")))
        }
        // Give-up fires only after a loss was reported, when offline with no resume pending and
        // the reason is in giveUpReasons.
        if (lost && !gaveUp && s.state == "offline" && !s.resuming &&
            s.reason in giveUpReasons
        ) {
            gaveUp = true
            return Notice(tr("BAG: не удалось переподключиться"),
                tr("Откройте BAG, чтобы выбрать другую страну"))
        }
        return null
    }

    private fun throttle(n: Notice, nowMs: Long): Notice? {
        // With the default 15_000, a title shown at 10_000 is dropped at 20_000 and allowed at
        // 25_000; a dropped notice does not refresh the timestamp.
        lastShown[n.title]?.let { if (nowMs - it < cooldownMs) return null }
        lastShown[n.title] = nowMs
        return n
    }

    private fun where(s: Status): String =
        if (s.profile.isEmpty()) tr("Интернет снова идёт через туннель")
        else trf("Страна: {country}", "country" to country(s.profile))

    // При kill-switch трафик стоит, пока туннель не вернётся, — дописываем это к тексту.
    private fun guarded(s: Status, text: String): String =
        if (s.killSwitch) "$text ${tr("Интернет на паузе, пока туннель не вернётся")}" else text

    /**
     * Prefers the fallback server's country and uses its label when the country is empty.
     */
    private fun country(profile: String): String =
        fallbackServer(profile).run { country.ifEmpty { label } }

    /**
     * States counted as a live session.
     */
    private fun isUp(s: Status) =
        s.state == "connected" || s.state == "degraded" || s.state == "switching"

    private companion object {
        /**
         * Its texts are translated once, when the companion is initialized, not per notice.
         */
        val pqNotice = Notice(tr("BAG: квантовая защита недоступна"),
            tr("Откройте BAG, чтобы подключиться без неё"), onlyHidden = true)

        /**
         * Reasons after which the give-up notice may fire.
         */
        val giveUpReasons = setOf(
            "auth_required", "no_subscription", "node_unreachable", "tunnel_failed", "system_conflict",
        )
    }
}
