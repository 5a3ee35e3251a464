/*
 * Builds one name-to-resource lookup map per resource kind on Res, and each map is filled once, on
 * first read, through a Kotlin lazy delegate. The drawable and font maps are filled by collector
 * functions that put each generated resource under its bare name, such as "icon_blue". The string,
 * string-array and plural maps call no collector, so they stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package pro.zenridor.bag.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesDelegate = lazy {
    val result = mutableMapOf<String, DrawableResource>()

    // Adds 14 entries, for example "logo" to Res.drawable.logo. Reading each property also runs
    // that drawable's own lazy initializer, so the first read of allDrawableResources creates
    // every DrawableResource at once.
    _collectCommonMainDrawable0Resources(result)

    return@lazy result
}

public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

/**
 * The same lazy pattern with no collector call, so allStringResources is an empty map. The array
 * and plural delegates below behave the same way.
 */
private val allStringResourcesDelegate = lazy {
    val result = mutableMapOf<String, StringResource>()

    return@lazy result
}

public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate = lazy {
    val result = mutableMapOf<String, StringArrayResource>()

    return@lazy result
}

public val Res.allStringArrayResources: Map<String, StringArrayResource> by
    allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy {
    val result = mutableMapOf<String, PluralStringResource>()

    return@lazy result
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by
    allPluralStringResourcesDelegate

private val allFontResourcesDelegate = lazy {
    val result = mutableMapOf<String, FontResource>()

    // Adds the five font entries the same way, so the map is fixed after its first read.
    _collectCommonMainFont0Resources(result)

    return@lazy result
}

public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
