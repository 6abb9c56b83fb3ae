/*
 * Builds name-keyed lookup maps of the app's resources, one per resource kind, each created lazily
 * on first access through a Res extension property. Only the drawable map is filled, by the
 * commonMain drawable collector. The string, string-array, plural and font maps stay empty. Each
 * lazy delegate runs its initializer once, so later reads return the same map instance.
 */
@file:OptIn(InternalResourceApi::class)

package odysseus.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Keys come from the collector, so "logo" maps to Res.drawable.logo. The mutable map is private
 * and exposed only as a read-only Map.
 */
private val allDrawableResourcesDelegate = lazy {
    val result = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(result)
    result
}

public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate.value

private val allStringResourcesDelegate = lazy {
    mutableMapOf<String, StringResource>()
}

public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate.value


private val allStringArrayResourcesDelegate = lazy {
    mutableMapOf<String, StringArrayResource>()
}

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate.value


private val allPluralStringResourcesDelegate = lazy {
    mutableMapOf<String, PluralStringResource>()
}

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate.value


private val allFontResourcesDelegate = lazy {
    mutableMapOf<String, FontResource>()
}

public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate.value
