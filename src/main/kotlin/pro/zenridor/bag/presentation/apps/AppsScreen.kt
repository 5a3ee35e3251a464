/*
 * Shows the apps reported by the tunnel API and lets the user switch each one to direct routing,
 * then saves the choice. The screen keeps its own remembered state: the app list, whether routing
 * is active, the last error, the search text and an icon cache keyed by app id. On entry it loads
 * the list twice: a plain fetch first, then a refresh. A toggle changes the list locally, sends
 * the full set of direct ids through the saver, and fetches the list again if saving fails. Rows
 * are filtered by the search text, grouped by kind with trading placed last, and drawn as switch
 * rows.
 */
package pro.zenridor.bag.presentation.apps

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.AppInfo
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.BagSpacing
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.components.BagField
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.rememberSaver
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Pick apps to route direct (bypass). */
@Composable
fun AppsScreen(tunnel: ApiTunnelController) {
    var apps by remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    var active by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // A state map, so a row recomposes when its entry is written; a missing or null entry shows
    // the placeholder glyph.
    val icons = remember { mutableStateMapOf<String, ImageBitmap?>() }
    val saver = rememberSaver()
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // If the first fetch fails, its error stays visible until the refresh succeeds, because
        // only that success clears it. A failed refresh leaves the first result and error
        // unchanged.
        kotlin.runCatching { tunnel.api.apps() }.onSuccess {
            apps = it.apps; active = it.active
        }.onFailure { error = humanError(it.message) }
        // Second pass with refresh = true; applied when it lands, the first
        // result stays visible meanwhile.
        kotlin.runCatching { tunnel.api.apps(refresh = true) }.onSuccess {
            apps = it.apps; active = it.active; error = null
        }
    }

    fun toggle(id: String, on: Boolean) {
        // Optimistic flip, then persist; refetch the list on failure.
        apps = apps.map { if (it.id == id) it.copy(direct = on) else it }
        // Built from the already flipped list, so it holds every direct id, not a change. For
        // example, with A direct and B switched on, next is [A, B].
        val next = apps.filter { it.direct }.map { it.id }
        saver.save(
            send = { tunnel.api.setApps(next) },
            onResult = { apps = it.apps; active = it.active; error = null },
            onError = {
                error = humanError(it.message)
                scope.launch {
                    // Reloads the list so the switches match the service again; the error is kept
                    // because this success does not clear it.
                    kotlin.runCatching { tunnel.api.apps() }.onSuccess {
                        apps = it.apps; active = it.active
                    }
                }
            },
        )
    }

    // Counted over all apps, not just the search matches, so the summary ignores the query.
    val directNames = apps.filter { it.direct }
    val q = query.trim().lowercase()
    // Matching is a case-insensitive substring test on name or id after trimming; " Tel " becomes
    // "tel" and matches an id containing "tel".
    val filtered = if (q.isEmpty()) apps else apps.filter {
        it.name.lowercase().contains(q) || it.id.lowercase().contains(q)
    }
    // sortedBy is stable, so the non-trading groups keep the order in which groupBy first met each
    // kind, and only the trading group moves to the end.
    val grouped = filtered.groupBy { it.kind }.toList().sortedBy { if (it.first == "trading") 1 else 0 }

    val android = LocalBagLayout.current == BagLayout.Phone
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = BagSpacing.page),
        contentPadding = PaddingValues(bottom = BagSpacing.xl)) {
        item {
            Text(buildString {
                // Four cases: nothing chosen gives the explanation; active on the phone layout
                // adds the reconnect note; active elsewhere shows only the count; inactive adds
                // that the change applies on connect.
                val chosenText = if (directNames.isEmpty()) tr("Отмеченные приложения ходят в интернет напрямую.") else
                    "${plural(directNames.size, "приложение напрямую", "приложения напрямую", "приложений напрямую")}" +
                    (if (active) (if (android) " · ${tr("применится сразу, тоннель переподключится на секунду")}" else "")
                     else " · ${tr("вступит в силу при подключении")}")
                append(chosenText)
            }, style = BagTypography.hint, modifier = Modifier.padding(vertical = 10.dp))
            error?.let { BagNotice(it, BagColors.danger, BagIcons.XCircle) }
            // The search field appears only when there are more than 8 apps.
            if (apps.size > 8) {
                BagField(query, { query = it }, Modifier.fillMaxWidth(),
                    placeholder = tr("Поиск по названию"))
                Spacer(Modifier.height(BagSpacing.l))
            }
        }
        for ((kind, list) in grouped) {
            item {
                BagGroup(tr(kindTitle(kind)), rows = list.map { app ->
                    @Composable {
                        // Keyed on the app id, so the load starts once per id while its row stays
                        // composed, not on every recomposition.
                        LaunchedEffect(app.id) { loadAppIcon(app, icons, tunnel) }
                        val note = app.note.takeIf { it.isNotEmpty() }?.let { tr(it) }
                        // The note and the running mark are joined with " · "; when both are
                        // absent the subtitle is null.
                        val sub = listOfNotNull(note, if (app.running) tr("запущено") else null)
                            .joinToString(" · ").ifEmpty { null }
                        // Both the switch and the row's own toggle call toggle, so either one
                        // flips and saves.
                        BagRow(app.name, sub, { AppIconImage(icons[app.id]) }, {
                            BagSwitch(app.direct, onChange = { toggle(app.id, it) })
                        }, toggleOf(app.direct) { toggle(app.id, it) })
                    }
                })
                if (kind == "trading") {
                    Text(tr("Терминалы брокеров идут напрямую: бирже нужен ваш обычный адрес. Выключить можно переключателем."),
                        style = BagTypography.hint,
                        modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 0.dp))
                }
                Spacer(Modifier.height(BagSpacing.l))
            }
        }
        // Hidden while an error is shown, so a failed load shows only the error notice.
        if (apps.isEmpty() && error == null) {
            item { NoAppsMessage() }
        }
        // Covers the case where apps exist but the query excludes them all.
        if (apps.isNotEmpty() && filtered.isEmpty()) {
            item { NoSearchResultsMessage() }
        }
    }
}

@Composable
private fun AppIconImage(bmp: ImageBitmap?) {
    // A fixed 34dp clipped box keeps the real icon and the fallback glyph the same size in the
    // row.
    Box(modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center) {
        if (bmp != null) {
            Image(bitmap = bmp, contentDescription = null, modifier = Modifier.size(34.dp))
        } else {
            BagIcon(BagIcons.Apps, 20.dp, BagColors.hint)
        }
    }
}

/** Shown when the service lists no apps. */
@Composable
private fun NoAppsMessage() {
    Text(tr("Приложений не нашлось"), style = BagTypography.hint, modifier = Modifier.padding(8.dp))
}

/** Shown when the search matches none of the listed apps. */
@Composable
private fun NoSearchResultsMessage() {
    Text(tr("Ничего не нашлось"), style = BagTypography.hint, modifier = Modifier.padding(8.dp))
}

/**
 * Maps a kind to its group header before tr is applied; any unknown kind falls into the other
 * group.
 */
private fun kindTitle(kind: String): String = when (kind) {
    "running" -> "ЗАПУЩЕНЫ"
    "messenger" -> "МЕССЕНДЖЕРЫ"
    "browser" -> "БРАУЗЕРЫ"
    "media" -> "МЕДИА"
    "game" -> "ИГРЫ"
    "dev" -> "РАЗРАБОТКА"
    "trading" -> "ТОРГОВЛЯ — ГОТОВЫЕ ПУТИ BAG"
    else -> "ПРОЧЕЕ"
}
