/*
 * Renders the Games screen. A polling loop reads the games catalog and the split settings from the
 * tunnel API into local Compose state, and the column below is rebuilt from that state whenever it
 * changes. The game-mode switch sends a GamesUpdate through updateGames. The rescan button and the
 * split notice launch their requests on the same remembered coroutine scope and report back
 * through setters into this state. StatusNotice, GameLeading and gameSubtitle only read one
 * GamesInfo snapshot, choosing text and icons from its running, direct, other, p2p, countries and
 * available data. Game icons are fetched by id and cached in a state map.
 */
package pro.zenridor.bag.presentation.games

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.decodeToImageBitmap
import pro.zenridor.bag.data.api.GameInfo
import pro.zenridor.bag.data.api.GamesInfo
import pro.zenridor.bag.data.api.GamesUpdate
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.FlagBadge
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.countryName
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Экран «Игры». Опрос каталога каждые 5 с, пока экран виден.
 *
 * Сервер игре не назначается — при запуске игры тоннель подхватывает ближайший к её серверам.
 * Статус берётся с [GamesInfo] (running / available / node / near / nodeCountry).
 */
@Composable
fun GamesScreen(
    tunnel: ApiTunnelController,
    prefs: UiPrefs? = null,
) {
    // Holds the last GamesInfo received and stays null until the first successful fetch. While it
    // is null, the header shows the searching text and the refresh button is disabled.
    var g by remember { mutableStateOf<GamesInfo?>(null) }
    var s by remember { mutableStateOf<Split?>(null) }  // для подсказки direct-игр (вкл. «Российские сайты напрямую»)
    // Holds a readable message shown as a warning notice. A successful games fetch or update sets
    // it back to null, so the notice goes away on the next good poll.
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // Обновление только пока экран виден.
        // Сплит опрашиваем отдельно и best-effort: его сбой не должен очищать статус игр.
        while (true) {
            awaitOnScreen()
            // A failed fetch leaves g unchanged, so the screen keeps the previous data and shows
            // the warning above it instead of going blank.
            try { val cur = tunnel.api.games(); g = cur; err = null } catch (e: Throwable) { err = humanError(e.message) }
            // On failure s keeps its previous value, so once a split has been read, the
            // direct-games hint keeps working from that last copy.
            try { s = tunnel.api.split() } catch (_: Throwable) {}
            // The delay starts after both requests finish, so the real period is 5 s plus the time
            // the two calls take.
            delay(5_000)
        }
    }
    // «Обновить список» — пересканирование по запросу.
    var rescanning by remember { mutableStateOf(false) }
    var rescanned by remember { mutableStateOf(false) } // кратко «Список обновлён», потом исчезает
    // Keyed on rescanned, so setting it to true starts a 3 s timer that resets it. Setting it to
    // true again while it is already true does not change the key, so the running timer is not
    // restarted.
    LaunchedEffect(rescanned) { if (rescanned) { delay(3_000); rescanned = false } }
    // The rescanning check stops a second rescan from launching while the flag is set. rescanGames
    // is given setters for rescanning, g, err and rescanned, so it writes straight into this
    // screen's state.
    val rescan: () -> Unit = {
        if (!rescanning) scope.launch { rescanGames({ rescanning = it }, tunnel, { g = it }, { err = it }, { rescanned = true }) }
    }

    // Reads the delegated state once into a local, so the null checks smart-cast and the whole
    // layout uses the same snapshot.
    val gs = g
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Заголовок: счётчик слева, справа текст‑кнопка «Обновить».
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts installed ids, not the catalog-filtered list below. If three ids are
            // installed and only two are in the catalog, the header says three while two rows are
            // shown.
            val count = gs?.installed?.size ?: 0
            // Branch order matters: the searching text wins over the updated text, so a rescan
            // still in progress never shows as finished.
            val stat = when {
                gs == null || rescanning -> tr("Ищу игры…")
                rescanned -> trf("Список обновлён · найдено игр: {n}", "n" to count)
                else -> trf("Найдено игр: {n}", "n" to count)
            }
            Text(stat, style = BagTypography.hint, modifier = Modifier.weight(1f).padding(start = 4.dp))
            BagTextButton(tr("Обновить"), rescan, enabled = !rescanning && gs != null) {
                BagPlate(BagIcons.Refresh, BagColors.Blue)
            }
        }
        Text(
            tr("BAG сам находит игры в Steam, Epic, Battle.net, Rockstar, EA, Ubisoft и Xbox. Когда игра запущена, тоннель переходит на сервер рядом с её серверами."),
            style = BagTypography.hint,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 12.dp),
        )

        // Both calls sit inside the let, so the spacer is added only when there is an error to
        // show.
        err?.let { BagNotice(it, BagColors.Warn, BagIcons.Warning); Spacer(Modifier.height(12.dp)) }

        // Everything below is composed only after the first successful fetch.
        gs?.let { game ->
            // Тумблер «Игровой режим» отдельной скруглённой плашкой, без заголовка
            // секции. На десктопе ниже — тумблер «Пинг поверх игры».
            val showOverlayRow = prefs != null && LocalBagLayout.current == BagLayout.Desktop
            // The row list is built by joining lists. The repeated prefs != null in the condition
            // lets the overlay row's lambdas use prefs without a null check.
            BagGroup("", rows = listOf<@Composable () -> Unit>({
                // The switch and the row tap both send the requested value through updateGames. g
                // changes only when the server answers, so the switch shows the server's state,
                // not the tap.
                BagRow(
                    title = tr("Игровой режим"),
                    subtitle = if (game.enabled) tr("Включён") else tr("Выключен"),
                    leading = { BagPlate(BagIcons.Play, BagColors.Teal) },
                    trailing = { BagSwitch(game.enabled, onCheckedChange = { v -> updateGames(scope, tunnel, { g = it }, { err = it }, GamesUpdate(enabled = v)) }) },
                    onActivate = toggleOf(game.enabled) { v -> updateGames(scope, tunnel, { g = it }, { err = it }, GamesUpdate(enabled = v)) },
                )
            }) + if (showOverlayRow && prefs != null) listOf<@Composable () -> Unit>({
                // The callbacks are remembered per prefs instance. onActivate reads
                // prefs.gameOverlay when tapped, so it always flips the current value.
                BagRow(
                    title = tr("Пинг поверх игры"),
                    subtitle = tr("Знак BAG и пинг в углу экрана, пока идёт игра"),
                    leading = { BagPlate(BagIcons.Info, BagColors.Blue) },
                    trailing = { BagSwitch(prefs.gameOverlay, onCheckedChange = remember(prefs) { { on: Boolean -> prefs.chooseGameOverlay(on) } }) },
                    onActivate = remember(prefs) { { prefs.chooseGameOverlay(!prefs.gameOverlay) } },
                )
            }) else emptyList())

            // Статус игры на ЭТОМ компьютере.
            Spacer(Modifier.height(12.dp))
            StatusNotice(game)

            // Direct-игры (серверы в России), установленные или запущенные: предложить включить
            // «Российские сайты напрямую», если сплит выключен.
            val direct = game.catalog.filter { it.direct && (game.installed.contains(it.id) || game.running.contains(it.id)) }
            val sp = s
            // The hint needs a known split that is not both enabled and set to Russia-direct. For
            // example, enabled with russiaDirect false still shows it.
            if (direct.isNotEmpty() && sp != null && !(sp.enabled && sp.russiaDirect)) {
                Spacer(Modifier.height(12.dp))
                // The action is remembered with sp as a key, so it always passes the split
                // snapshot on screen to setSplitAndReport, which writes back into s and err.
                BagNotice(
                    trf(
                        "{games}: серверы в России. Включите «Российские сайты напрямую», чтобы игра шла мимо тоннеля.",
                        "games" to direct.joinToString(", ") { it.name },
                    ),
                    BagColors.Blue, BagIcons.Split,
                    actionTitle = tr("Включить"),
                    action = remember(scope, tunnel, sp) { { scope.launch { setSplitAndReport(tunnel, sp, { s = it }) { err = it } } } },
                )
            }

            Spacer(Modifier.height(16.dp))

            // Иконки игр: загружаются по id один раз, неудача сохраняется как отсутствие иконки.
            val icons = remember { mutableStateMapOf<String, ImageBitmap?>() }
            // Restarts when the icon id list changes. The `in` check looks at map keys, so a
            // failed id stored as null is not fetched again. CancellationException is rethrown so
            // that a restart actually stops the old loop.
            LaunchedEffect(game.icons) {
                for (id in game.icons) {
                    if (id !in icons) icons[id] = try { tunnel.api.gameIcon(id)?.decodeToImageBitmap() } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
                }
            }
            // Keeps catalog order, so the rows follow the server's catalog and not the order of
            // installed ids.
            val found = game.catalog.filter { game.installed.contains(it.id) }
            if (found.isEmpty()) {
                BagNotice(tr("Игр на компьютере не нашлось. Установили игру? Нажмите «Обновить»."), BagColors.Hint, BagIcons.Info)
            } else {
                BagGroup(tr("НА ЭТОМ КОМПЬЮТЕРЕ"), rows = found.map { game2 ->
                    @Composable {
                        BagRow(
                            title = game2.name,
                            subtitle = gameSubtitle(game2, game),
                            leading = { GameLeading(game2, game, icons[game2.id]) },
                        )
                    }
                })
            }
        }
    }
}

/**
 * The checks run top to bottom and the first match wins. If one running game is other and another
 * is p2p, neither all-check passes, so the result depends on near and on the countries check.
 */
@Composable
private fun StatusNotice(g: GamesInfo) {
    // Показывается только когда игровой режим включён.
    if (!g.enabled) return
    // `all { }` при пустом running истинно, поэтому пустой список проверяется первым.
    val running = g.catalog.filter { it.id in g.running && !it.direct } // direct — свой сервер в РФ, тоннель тут ни при чём
    val names = running.joinToString(", ") { it.name }
    when {
        running.isEmpty() -> BagNotice(tr("Игра не запущена. Сервер подберётся сам, когда вы её запустите."), BagColors.Hint, BagIcons.Info)
        g.node.isEmpty() -> BagNotice("$names · ${tr("тоннель не поднят")}", BagColors.Warn, BagIcons.Warning)
        // Неизвестные игры BAG не знает → подобрали ближайший сервер, не попадая в регион.
        running.all { it.other } -> BagNotice("$names · ${tr("серверы игры неизвестны, выбран ближайший")}", BagColors.Teal, BagIcons.CheckCircle)
        // P2P (матч между игроками) — сервер не привязан к региону, берём самый быстрый.
        running.all { it.p2p } -> BagNotice("$names · ${tr("матч между игроками, выбран ближайший сервер")}", BagColors.Teal, BagIcons.CheckCircle)
        // Выбран сервер рядом с серверами игры.
        g.near -> BagNotice("$names · ${tr("сервер рядом с серверами игры:")} ${countryName(g.nodeCountry)}", BagColors.Teal, BagIcons.CheckCircle)
        // Compares GamesInfo's own countries list with available; if none match, the tunnel cannot
        // get near the game's servers.
        g.countries.none { it in g.available } -> BagNotice("$names · ${tr("рядом с серверами этой игры у нас пока нет сервера")}", BagColors.Warn, BagIcons.Warning)
        else -> BagNotice("$names · ${tr("подбираю сервер рядом с серверами игры…")}", BagColors.Blue, BagIcons.Refresh)
    }
}

/** Иконка игры, иначе флаг страны с нашим сервером, иначе play. */
@Composable
private fun GameLeading(game: GameInfo, g: GamesInfo, icon: ImageBitmap?) {
    // A loaded icon wins; otherwise the first of the game's countries that has an available server
    // is shown as a flag; otherwise a grey play plate.
    when {
        icon != null -> Image(icon, null, modifier = Modifier.size(30.dp).clip(RoundedCornerShape(7.dp)), filterQuality = FilterQuality.High)
        else -> game.countries.firstOrNull { it in g.available }?.let { FlagBadge(it) } ?: BagPlate(BagIcons.Play, BagColors.Hint)
    }
}

/** Подстрока строки игры. */
private fun gameSubtitle(game: GameInfo, g: GamesInfo): String = buildList {
    // Running games get a prefix, then exactly one reason is added, joined with " · ". A running
    // direct game reads as the running text followed by the Russia-servers text.
    if (game.id in g.running) add(tr("Запущена"))
    when {
        game.direct -> add(tr("Серверы в России, лучше без тоннеля"))
        game.other -> add(tr("Серверы неизвестны, выбран ближайший"))
        game.p2p -> add(tr("Матч между игроками, ближайший сервер"))
        // If none of the game's countries has an available server, the no-server text is used;
        // otherwise the else branch names at most the first two available countries in the game's
        // order.
        game.countries.none { it in g.available } -> add(tr("Рядом с серверами игры у нас пока нет сервера"))
        else -> add(tr("Сервер:") + " " + game.countries.filter { it in g.available }.take(2).joinToString(", ") { countryName(it) })
    }
}.joinToString(" · ")

/**
 * Launches on the caller's scope. On success it stores the returned GamesInfo and clears the
 * error; on failure it only sets the error, so g keeps its last value.
 */
private fun updateGames(scope: CoroutineScope, tunnel: ApiTunnelController, on: (GamesInfo) -> Unit, fail: (String?) -> Unit, u: GamesUpdate) {
    scope.launch { try { val cur = tunnel.api.updateGames(u); on(cur); fail(null) } catch (e: Throwable) { fail(humanError(e.message)) } }
}
