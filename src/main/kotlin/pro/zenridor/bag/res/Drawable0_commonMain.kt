/*
 * Declares each PNG drawable as a lazily built extension property on Res.drawable. Each one holds
 * a single DrawableResource whose id is "drawable:" plus the property name. Its only ResourceItem
 * has an empty qualifier set, so one file serves every configuration. At the end, a collector
 * function reads every property and stores it under its bare name. Data flows from these lazies,
 * through the collector, into allDrawableResources. The first time that map is read, all fourteen
 * drawables are therefore created together.
 */
@file:OptIn(InternalResourceApi::class)

package pro.zenridor.bag.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every item path below is this prefix plus a subfolder, so "icon_blue.png" resolves to
 * "composeResources/pro.zenridor.bag.res/drawable/icon_blue.png".
 */
private const val MD: String = "composeResources/pro.zenridor.bag.res/"

@delegate:ResourceContentHash(hash = 419247902)
public val Res.drawable.icon_blue: DrawableResource by lazy { DrawableResource("drawable:icon_blue",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_blue.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 1519072275)
public val Res.drawable.icon_calc: DrawableResource by lazy { DrawableResource("drawable:icon_calc",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_calc.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 10140110)
public val Res.drawable.icon_clock: DrawableResource by lazy { DrawableResource("drawable:icon_clock",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_clock.png", -1, -1),
        )
    ) }

/**
 * The id, the file name and the collector key all come from the same name, "icon_default".
 * Renaming the property alone would leave the id and path unchanged.
 */
@delegate:ResourceContentHash(hash = -1353287318)
public val Res.drawable.icon_default: DrawableResource by lazy { DrawableResource("drawable:icon_default",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_default.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 919804877)
public val Res.drawable.icon_light: DrawableResource by lazy { DrawableResource("drawable:icon_light",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_light.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 1390259162)
public val Res.drawable.icon_mono: DrawableResource by lazy { DrawableResource("drawable:icon_mono",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_mono.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 1365074447)
public val Res.drawable.icon_neon: DrawableResource by lazy { DrawableResource("drawable:icon_neon",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_neon.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 591974208)
public val Res.drawable.icon_notes: DrawableResource by lazy { DrawableResource("drawable:icon_notes",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_notes.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = -327720430)
public val Res.drawable.icon_outline: DrawableResource by lazy { DrawableResource("drawable:icon_outline",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_outline.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = -1702545235)
public val Res.drawable.icon_purple: DrawableResource by lazy { DrawableResource("drawable:icon_purple",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_purple.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 2058518641)
public val Res.drawable.icon_weather: DrawableResource by lazy { DrawableResource("drawable:icon_weather",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/icon_weather.png", -1, -1),
        )
    ) }

/**
 * The resource id keeps the "drawable:" prefix ("drawable:logo"), but the collector key drops it
 * ("logo"). Lookups in allDrawableResources must therefore use the bare name.
 */
@delegate:ResourceContentHash(hash = -1191270702)
public val Res.drawable.logo: DrawableResource by lazy { DrawableResource("drawable:logo",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/logo.png", -1, -1),
        )
    ) }

/**
 * Underscores in the name are kept in both the id and the path, so this resolves to the file
 * logo_wide.png under the drawable folder.
 */
@delegate:ResourceContentHash(hash = -1574152468)
public val Res.drawable.logo_wide: DrawableResource by lazy { DrawableResource("drawable:logo_wide",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/logo_wide.png", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = -1154220646)
public val Res.drawable.mark_b: DrawableResource by lazy { DrawableResource("drawable:mark_b",
        setOf(
            ResourceItem(setOf(),
            "${MD}drawable/mark_b.png", -1, -1),
        )
    ) }

/**
 * Fills a caller-supplied map; it does not create one. It is called only from the lazy initializer
 * of allDrawableResources, and that initializer runs once.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // map.put replaces any earlier value under the same key, so a repeated name would keep only the
  // last resource. All fourteen keys here are distinct.
  map.put("icon_blue", Res.drawable.icon_blue)
  map.put("icon_calc", Res.drawable.icon_calc)
  map.put("icon_clock", Res.drawable.icon_clock)
  map.put("icon_default", Res.drawable.icon_default)
  map.put("icon_light", Res.drawable.icon_light)
  map.put("icon_mono", Res.drawable.icon_mono)
  map.put("icon_neon", Res.drawable.icon_neon)
  map.put("icon_notes", Res.drawable.icon_notes)
  map.put("icon_outline", Res.drawable.icon_outline)
  map.put("icon_purple", Res.drawable.icon_purple)
  map.put("icon_weather", Res.drawable.icon_weather)
  map.put("logo", Res.drawable.logo)
  map.put("logo_wide", Res.drawable.logo_wide)
  // The map comes from mutableMapOf, which keeps insertion order. Iterating allDrawableResources
  // therefore yields entries in exactly this order, ending with "mark_b".
  map.put("mark_b", Res.drawable.mark_b)
}
