/*
 * Uses the same pattern as the drawable file, but for fonts: each FontResource is built lazily
 * with the id "font:" plus the property name and one unqualified item under the font folder. A
 * collector then registers all five under their bare names for allFontResources. One entry,
 * LICENSE_Inter, points at a text file. Its id and key use an underscore where the file name
 * LICENSE-Inter.txt has a hyphen, so the file name cannot be derived from the key.
 */
@file:OptIn(InternalResourceApi::class)

package pro.zenridor.bag.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix is private, so each generated file keeps its own copy. It must stay identical to the
 * prefix hard-coded in Res.readBytes and Res.getUri, or the same relative path would resolve to
 * different locations.
 */
private const val MD: String = "composeResources/pro.zenridor.bag.res/"

@delegate:ResourceContentHash(hash = 1026786515)
public val Res.font.LICENSE_Inter: FontResource by lazy { FontResource("font:LICENSE_Inter",
        setOf(
            ResourceItem(setOf(),
            "${MD}font/LICENSE-Inter.txt", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 1050858795)
public val Res.font.inter_bold: FontResource by lazy { FontResource("font:inter_bold",
        setOf(
            ResourceItem(setOf(),
            "${MD}font/inter_bold.ttf", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 1786385178)
public val Res.font.inter_medium: FontResource by lazy { FontResource("font:inter_medium",
        setOf(
            ResourceItem(setOf(),
            "${MD}font/inter_medium.ttf", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = 1528770368)
public val Res.font.inter_regular: FontResource by lazy { FontResource("font:inter_regular",
        setOf(
            ResourceItem(setOf(),
            "${MD}font/inter_regular.ttf", -1, -1),
        )
    ) }

@delegate:ResourceContentHash(hash = -1861677482)
public val Res.font.inter_semibold: FontResource by lazy { FontResource("font:inter_semibold",
        setOf(
            ResourceItem(setOf(),
            "${MD}font/inter_semibold.ttf", -1, -1),
        )
    ) }

/**
 * Adds five entries in this order. Reading each property first builds its lazy FontResource, so
 * populating the map creates all of them.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("LICENSE_Inter", Res.font.LICENSE_Inter)
  map.put("inter_bold", Res.font.inter_bold)
  map.put("inter_medium", Res.font.inter_medium)
  map.put("inter_regular", Res.font.inter_regular)
  map.put("inter_semibold", Res.font.inter_semibold)
}
