package pro.zenridor.bag.presentation.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.UpdateInfo
import pro.zenridor.bag.platform.AppUpdates
import pro.zenridor.bag.platform.desktopPlatform
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.platform.updateLink

/**
 * Общий поток обновления: встроенная загрузка и установка, где она доступна,
 * иначе — переход на сайт.
 */
class UpdateFlow private constructor() {
    /**
     * Stays null until of() is first given a non-null api. Later calls with null keep the stored
     * one.
     */
    private var api: BagApi? = null

    /** Пользователь запустил загрузку. */
    var asked by mutableStateOf(false)

    /** Последняя ошибка действия. */
    var error by mutableStateOf<String?>(null)

    /** Ссылка на сайт — откат, когда обновиться в приложении нельзя. */
    private fun link(u: UpdateInfo) =
        updateLink(u.url.ifEmpty { "https://update-site.example" })

    /** Можно ли качать/ставить внутри приложения. */
    fun inApp(u: UpdateInfo) =
        AppUpdates.play != null || (u.inApp && api != null && (AppUpdates.installFile != null || desktopPlatform))

    /** Запуск обновления: через Play, встроенной загрузкой/установкой или на сайте. */
    suspend fun start(u: UpdateInfo) {
        error = null
        // Play takes precedence over every other route and returns before the in-app checks run.
        AppUpdates.play?.let { it(u.required); return }   // обновление через Play
        // No in-app route is available, so the site link opens instead. An empty url falls back to
        // the default site.
        if (!inApp(u)) { openUrl(link(u)); return }
        if (u.download?.state == "ready") {
            // Уже скачано → ставим сразу.
            install(u)
            return
        }
        asked = true
        // api is non-null here, because inApp() is false without it once the Play route has
        // returned. asked stays true after success and is cleared only on failure.
        runCatching { api!!.downloadUpdate() }.onFailure {
            error = it.message; asked = false
        }
    }

    private var installing = false

    /** Установка скачанного обновления; повторный вызов во время установки игнорируется. */
    suspend fun install(u: UpdateInfo) {
        val d = u.download ?: return
        if (d.state != "ready" || installing) return
        installing = true
        try {
            val f = AppUpdates.installFile
            if (f != null) {
                // Falls back to toString() because the message can be null.
                runCatching { f(d.path, d.sha256) }.onFailure { error = it.message ?: it.toString() }
            } else {
                runCatching { api!!.installUpdate() }.onFailure { error = it.message }
            }
        } finally { installing = false }
    }

    /** Открыть обновление на сайте вручную. */
    fun site(u: UpdateInfo) = openUrl(link(u))

    companion object {
        /** Общий экземпляр; api запоминается, если передан. */
        fun of(api: BagApi?): UpdateFlow { if (api != null) one.api = api; return one; }
        // Every caller of of() gets this one shared instance, so the asked and error state is
        // shared too.
        private val one = UpdateFlow()
    }
}
