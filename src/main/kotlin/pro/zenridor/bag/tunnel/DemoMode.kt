/*
 * Substitutes fixed demo data for live values according to the scene name held in scene. apply
 * rewrites a Status, applyFree rewrites a FreePlan, and getNotices supplies a notice list; each
 * reads scene.value at the moment it is called, so setting a new scene affects only later calls.
 * With no scene or an unrecognized one, apply and applyFree return their argument unchanged and
 * getNotices returns null. The free scenes mirror the special ones: "free-near" shows 4.2 of 5 GB
 * used (84%) and "free-out" has used equal to the limit.
 */
package pro.zenridor.bag.tunnel

import kotlinx.coroutines.flow.MutableStateFlow
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.data.api.Notice
import pro.zenridor.bag.data.api.SpecialQuota
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.data.api.UpdateInfo

object DemoMode {
    /**
     * Current demo scene, where null means off. Names are matched exactly, so a misspelled name
     * behaves like null. apply and applyFree each check only their own names, so a scene such as
     * "notices" leaves both Status and FreePlan untouched.
     */
    val scene = MutableStateFlow<String?>(null)

    /**
     * Only the listed fields change; the rest of `s` passes through. "special" shows 1.3 of 5 GB
     * used (26%), and "special-out" has used equal to the limit. An empty `s.version` falls back
     * to "0.4.43" so the update scenes always have an installed version. "waiting" and
     * "recovering" share the state "recovering" and differ by reason.
     */
    fun apply(s: Status): Status = when (scene.value) {
        "special" -> s.copy(
            connected = true,
            special = SpecialQuota(1_300_000_000L, 5_000_000_000L, "2026-12-04T00:00:00Z"),
            state = "connected",
        )
        "special-out" -> s.copy(
            connected = true,
            special = SpecialQuota(5_000_000_000L, 5_000_000_000L, "2026-12-04T00:00:00Z", true),
            state = "connected",
        )
        "update" -> s.copy(
            update = UpdateInfo("android", s.version.ifEmpty { "0.4.43" }, "0.5.0", "",
                "https://vpn-client.example/download", "Быстрее подключение и новый вид кнопки"),
        )
        "update-required" -> s.copy(
            update = UpdateInfo("android", s.version.ifEmpty { "0.4.43" }, "0.5.0", "0.5.0",
                "https://vpn-client.example/download",
                required = true),
        )
        "degraded" -> s.copy(
            connected = true, state = "degraded",
        )
        "switching" -> s.copy(
            connected = true, state = "switching",
        )
        "recovering" -> s.copy(
            connected = false,
            state = "recovering", reason = "", detail = "",
        )
        "waiting" -> s.copy(
            connected = false,
            state = "recovering", reason = "no_network",
        )
        else -> s
    }

    // Демо-сцены бесплатного пакета: почти исчерпан и исчерпан.
    fun applyFree(f: FreePlan): FreePlan = when (scene.value) {
        "free-near" -> f.copy(active = true, limitBytes = 5_000_000_000L, usedBytes = 4_200_000_000L,
            resetsAt = "2026-12-08T00:00:00Z", available = true)
        "free-out" -> f.copy(active = true, limitBytes = 5_000_000_000L, usedBytes = 5_000_000_000L,
            resetsAt = "2026-12-08T00:00:00Z", available = true)
        else -> f
    }

    // Демо-уведомления для сцены "notices".
    fun getNotices(): List<Notice>? {
        // Any other scene, null included, yields null rather than an empty list.
        if (scene.value != "notices") return null
        // Three fixed notices, newest timestamp first, one per level: security, warn and info.
        return listOf(
            Notice("demo-1", "2026-12-03T12:40:00Z",
                title = "Новое устройство в аккаунте",
                text = "«Xiaomi TV A Pro». Если это не вы — отвяжите его в «Устройствах».",
                level = "security"),
            Notice("demo-2", "2026-12-03T11:00:00Z",
                title = "Подписка заканчивается",
                text = "Осталось 3 дня. Продлите, чтобы не потерять доступ.",
                level = "warn"),
            Notice("demo-3", "2026-12-02T18:00:00Z",
                title = "Новые серверы в Швеции",
                text = "Добавили два сервера — пинг из Москвы ниже 40 мс.",
                level = "info"),
        )
    }
}
