package pro.zenridor.bag.domain

import java.time.OffsetDateTime

// Returns null when the text is not a valid ISO date-time with offset.
fun parseIsoMillis(iso: String): Long? =
    runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
