package pro.zenridor.bag.design.splash

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color

/**
 * All geometry and palette for the splash, in one place.
 */
internal object SplashSpec {

    // ───── Timing ─────
    const val DURATION = 2.0       // full intro
    /**
     * Same time unit as DURATION and the other timing marks.
     */
    const val TRAVEL = 0.80        // each streak's travel time
    /**
     * Given in the same units as the route coordinates, not in screen pixels.
     */
    const val TAIL = 40f           // visible tail length

    /** Start of the second wave of streaks. */
    const val SECOND_WAVE = 0.26

    /** When the mark is revealed. */
    const val LOGO_AT = 0.76

    /** When the whole splash starts fading out. */
    const val EXIT_AT = 1.68

    // ───── Scene geometry ─────
    /** Wall blocks of the maze. */
    val walls: List<Rect> = listOf(
        Rect(8f, 40f, 38f, 50f),
        Rect(62f, 30f, 92f, 42f),
        Rect(20f, 70f, 34f, 104f),
        Rect(66f, 64f, 82f, 94f),
        Rect(38f, 128f, 64f, 138f),
        Rect(6f, 140f, 32f, 152f),
        Rect(70f, 120f, 94f, 134f),
        Rect(30f, 168f, 70f, 178f),
        Rect(40f, 22f, 58f, 30f),
    )

    /** Polyline of each streak, from outside the scene to the mark center. */
    val routes: List<List<Offset>> = listOf(
        listOf(Offset(-5f, 60f), Offset(14f, 60f), Offset(14f, 112f), Offset(40f, 112f), Offset(40f, 100f), Offset(50f, 100f)),
        listOf(Offset(70f, -5f), Offset(70f, 20f), Offset(60f, 20f), Offset(60f, 56f), Offset(50f, 56f), Offset(50f, 100f)),
        listOf(Offset(105f, 52f), Offset(96f, 52f), Offset(96f, 104f), Offset(60f, 104f), Offset(60f, 100f), Offset(50f, 100f)),
        listOf(Offset(22f, 205f), Offset(22f, 160f), Offset(36f, 160f), Offset(36f, 120f), Offset(46f, 120f), Offset(46f, 100f), Offset(50f, 100f)),
        listOf(Offset(80f, 205f), Offset(80f, 150f), Offset(66f, 150f), Offset(66f, 116f), Offset(56f, 116f), Offset(56f, 100f), Offset(50f, 100f)),
        listOf(Offset(15f, -5f), Offset(15f, 32f), Offset(44f, 32f), Offset(44f, 100f), Offset(50f, 100f)),
        listOf(Offset(105f, 140f), Offset(98f, 140f), Offset(98f, 110f), Offset(84f, 110f), Offset(84f, 100f), Offset(50f, 100f)),
        listOf(Offset(-5f, 124f), Offset(12f, 124f), Offset(12f, 134f), Offset(34f, 134f), Offset(34f, 112f), Offset(44f, 112f), Offset(44f, 100f), Offset(50f, 100f)),
    )

    // ───── Logo reveal zone ─────
    val markRect: Rect = Rect(34f, 92f, 66f, 108f)

    /**
     * Side per wall: 0 for walls clear of the mark, otherwise -1 or 1
     * depending on which side of the center line the wall lies.
     */
    val parting: List<Float> by lazy {
        // Inflating by 4 gives a zone of (30, 88)–(70, 112), so walls within 4 units of the mark
        // also count as near. Here only (20, 70, 34, 104) and (66, 64, 82, 94) overlap it. They
        // get -1 and 1, since their center x values are 27 and 74.
        val near = markRect.inflate(4f)
        // One value per wall, in the same order as walls, so the two lists must keep the same
        // length and index. The 50f split is markRect's center x, (34 + 66) / 2, so it must move
        // with markRect.
        walls.map { w ->
            if (w.overlaps(near)) if (w.center.x < 50f) -1f else 1f else 0f
        }
    }

    /** Each route run through toEdge against the mark. */
    val trails: List<List<Offset>> by lazy { routes.map { route -> toEdge(route, markRect) } }

    /** Launch offset per streak. */
    val delays = listOf(0.0, 0.05, 0.10, 0.14, 0.07, 0.18, 0.12, 0.21)

    /** Whether the walls are drawn. */
    const val WALLS = false

    // ───── Palette ─────
    val bgCenter = Color(0xFF0E5C43)
    /**
     * All palette colors are packed ARGB with an alpha of FF, so they are fully opaque.
     */
    val bgEdge = Color(0xFF02120D)
    val wallFill = Color(0xFF02170F)
    val wallTop = Color(0xFF0A3324)
    val wallSide = Color(0xFF020D09)
    val line = Color(0xFF3DFFA0)
    val head = Color(0xFFD9FFF0)
}
