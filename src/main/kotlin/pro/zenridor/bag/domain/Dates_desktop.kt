package pro.zenridor.bag.domain

import java.util.TimeZone

/** Wall clock as UTC epoch millis (System.currentTimeMillis is already epoch-UTC). */
fun nowEpochMillis(): Long = System.currentTimeMillis()

/** Local ZONE offset (DST included) for an epoch instant, in minutes. */
fun localOffsetMinutes(epochMs: Long): Int =
    TimeZone.getDefault().getOffset(epochMs) / 60000
