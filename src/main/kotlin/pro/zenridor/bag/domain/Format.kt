/*
 * Turns byte counts, transfer rates and elapsed milliseconds into short display strings, dividing
 * by 1024 through the unit list and using a comma decimal when L10n.lang is "ru", a dot otherwise.
 * formatBytes and formatSpeed share the rounding format, while formatBytesLeft truncates for
 * values of 1 GB and up.
 */
package pro.zenridor.bag.domain

import kotlin.math.floor
import kotlin.math.roundToLong
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr

/**
 * Index equals the number of 1024 divisions, capped at the last entry.
 */
private val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")

fun formatBytes(bytes: Long): String = format(if (bytes < 0) 0.0 else bytes.toDouble(), "")

fun formatBytesLeft(bytes: Long): String {
    // Below 1 GB use the regular format.
    if (bytes < 1024L * 1024 * 1024) return formatBytes(bytes)
    var v = bytes.toDouble()
    var u = 0
    while (u < units.size - 1 && v >= 1024) {
        v /= 1024
        u++
    }
    // One decimal, truncated (not rounded)
    val tenths = floor(v * 10).toLong()
    // 1.99 GB gives tenths 19, shown as 1.9 rather than rounding up to 2.
    val whole = tenths / 10
    val num = if (tenths % 10 == 0L) whole.toString() else "$whole${if (L10n.lang == "ru") "," else "."}${tenths % 10}"
    return "$num ${tr(units[u])}"
}

fun formatSpeed(bytesPerSecond: Double): String {
    // NaN, infinities and negatives all display as zero.
    val v = if (bytesPerSecond.isFinite() && bytesPerSecond > 0) bytesPerSecond else 0.0
    return format(v, tr("/с"))
}

private fun format(v0: Double, suffix: String): String {
    var v = v0
    var u = 0
    while (u < units.size - 1 && v >= 1024) {
        v /= 1024
        u++
    }
    // Carry into the next unit when rounding reaches 1024
    val r = if (u >= 2) 10 else 1
    if ((v * r).roundToLong().toDouble() / r >= 1024 && u < units.size - 1) {
        v /= 1024
        u++
    }
    val num = if (u >= 2) {
        val t = (v * 10).roundToLong()
        if (t % 10 == 0L) (t / 10).toString() else "${t / 10}${if (L10n.lang == "ru") "," else "."}${t % 10}"
    } else {
        v.roundToLong().toString()
    }
    return "$num ${tr(units[u])}$suffix"
}

fun elapsedText(ms: Long): String {
    // Negative input clamps to 0; 3725000 ms gives 1:02:05.
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "$h:${m.twoDigits()}:${sec.twoDigits()}" else "${m.twoDigits()}:${sec.twoDigits()}"
}

private fun Long.twoDigits() = if (this < 10) "0$this" else "$this"
