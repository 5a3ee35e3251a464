/*
 * Turns ISO-style date strings into day counts and UTC epoch milliseconds, then renders them as
 * Russian or English text. parseYmd reads fixed character positions. daysFromCivil maps the date
 * to days since 1970-01-01. parseEpochMs adds the time of day and any trailing offset. agoText and
 * dayMonthText shift instants by localOffsetMinutes before splitting them into days. The language
 * is read from L10n.lang on every call.
 */
package pro.zenridor.bag.domain

import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.plural

/** Days since 1970-01-01 for a civil date, integer-only, no java.time. */
fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
    // Years are counted from March, so January and February belong to the previous year and the
    // leap day ends the year; for example, 2024-02-10 uses y=2023.
    val y = if (m <= 2) y0 - 1 else y0
    // The era is a 400-year cycle of 146097 days, and subtracting 399 makes the division round
    // down for negative years.
    val era = (if (y >= 0) y else y - 399) / 400
    val yoe = y - era * 400
    // This gives the day of the year counted from March 1; for example, m=3 gives 0 and m=4 gives
    // (153+2)/5=31.
    val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // For 1970-01-01: y=1969, era=4, yoe=369, doy=306, doe=135080, so 584388+135080-719468 = 0.
    return era * 146097L + doe - 719468
}

/** "YYYY-MM-DD..." → Ymd, or null when malformed. */
fun parseYmd(iso: String): Ymd? {
    if (iso.length < 10) return null
    val y = iso.substring(0, 4).toIntOrNull() ?: return null
    val m = iso.substring(5, 7).toIntOrNull() ?: return null
    val d = iso.substring(8, 10).toIntOrNull() ?: return null
    // The day is only checked against 1..31, not against the length of its month.
    return if (m in 1..12 && d in 1..31) Ymd(y, m, d) else null
}

fun daysLeft(expireIso: String, nowMs: Long = nowEpochMillis()): Int? {
    val e = parseYmd(expireIso) ?: return null
    // Whole UTC days since the epoch, so an expiry on today's UTC date gives 0.
    val today = nowMs / 86400000L
    return (daysFromCivil(e.y, e.m, e.d) - today).toInt()
}

private val monthsRu = listOf("января","февраля","марта","апреля","мая","июня",
    "июля","августа","сентября","октября","ноября","декабря")
private val monthsEn = listOf("January","February","March","April","May","June",
    "July","August","September","October","November","December")

fun untilText(expireIso: String): String {
    val e = parseYmd(expireIso) ?: return ""
    val ru = L10n.lang == "ru"
    val m = if (ru) monthsRu[e.m - 1] else monthsEn[e.m - 1]
    return if (ru) "до ${e.d} $m ${e.y}" else "until ${e.d} $m ${e.y}"
}

/** "до 15 июля 2026 · осталось 8 дней" / "подписка закончилась …" / "until …". */
fun subscriptionLine(expireIso: String): String? {
    val left = daysLeft(expireIso) ?: return null
    val until = untilText(expireIso)
    val ru = L10n.lang == "ru"
    return when {
        left < 0 -> if (ru) "подписка закончилась $until" else "subscription ended $until"
        // From 0 to 30 days left, the remaining count is appended; beyond 30, only the date is
        // shown.
        left <= 30 -> "$until · " + (if (ru) "осталось " else "") +
            plural(left, "день", "дня", "дней") + (if (ru) "" else " left")
        else -> until
    }
}

/** "YYYY-MM-DD" or "YYYY-MM-DDTHH:MM[:SS][±HH:MM]" → UTC epoch ms, or null. */
fun parseEpochMs(iso: String): Long? {
    val d = parseYmd(iso) ?: return null
    // The input is treated as date-only when it is shorter than 16 characters or has no 'T' or
    // space at index 10.
    if (iso.length < 16 || (iso[10] != 'T' && iso[10] != ' ')) {
        return daysFromCivil(d.y, d.m, d.d) * 86400000L   // date-only → UTC midnight
    }
    val h = iso.substring(11, 13).toIntOrNull() ?: return null
    val mi = iso.substring(14, 16).toIntOrNull() ?: return null
    // Seconds are optional, and unreadable seconds count as 0.
    val sec = if (iso.length >= 19 && iso[16] == ':') iso.substring(17, 19).toIntOrNull() ?: 0 else 0
    var ms = daysFromCivil(d.y, d.m, d.d) * 86400000L + (((h * 60 + mi) * 60 + sec) * 1000L)
    // Only a trailing offset is applied; for example, 12:00+03:00 subtracts 180 minutes to give
    // 09:00 UTC.
    val tz = Regex("([+-])(\\d{2}):?(\\d{2})$").find(iso)
    if (tz != null) {
        val off = tz.groupValues[2].toInt() * 60 + tz.groupValues[3].toInt()
        ms -= (if (tz.groupValues[1] == "+") off else -off) * 60000L
    }
    return ms
}

/** "today at HH:MM" / "yesterday at HH:MM" in local time, else an absolute date; null when unparseable. */
fun agoText(iso: String, nowMs: Long = nowEpochMillis()): String? {
    val t = parseEpochMs(iso) ?: return null
    // Each instant is shifted by its own zone offset, so day boundaries fall at local midnight.
    val lt = t + localOffsetMinutes(t) * 60000L
    val ln = nowMs + localOffsetMinutes(nowMs) * 60000L
    val day = Math.floorDiv(lt, 86_400_000L)
    val today = Math.floorDiv(ln, 86_400_000L)
    val minOfDay = Math.floorMod(lt, 86_400_000L) / 60_000L
    val hm = "${(minOfDay / 60).toString().padStart(2, '0')}:${(minOfDay % 60).toString().padStart(2, '0')}"
    val ru = L10n.lang == "ru"
    return when {
        day == today -> if (ru) "сегодня в $hm" else "today at $hm"
        day == today - 1 -> if (ru) "вчера в $hm" else "yesterday at $hm"
        else -> parseYmd(iso)?.let {
            if (ru) "${it.d.toString().padStart(2, '0')}.${it.m.toString().padStart(2, '0')}.${it.y}"
            else "${it.y}-${it.m.toString().padStart(2, '0')}-${it.d.toString().padStart(2, '0')}"
        }
    }
}

/** Short absolute local date ("15 мая" / "15 May"). */
fun dayMonthText(iso: String): String {
    val ms = parseEpochMs(iso) ?: return ""
    val local = ms + localOffsetMinutes(ms) * 60000L
    // This is the inverse of daysFromCivil: adding 719468 rebases the count to 0000-03-01.
    val days = Math.floorDiv(local, 86_400_000L) + 719468
    val era = (if (days >= 0) days else days - 146096) / 146097
    val doe = days - era * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
    // mp counts months from March, so mp 10 and 11 are January and February.
    val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
    return if (L10n.lang == "ru") "$d ${monthsRu[m - 1]}" else "$d ${monthsEn[m - 1]}"
}
