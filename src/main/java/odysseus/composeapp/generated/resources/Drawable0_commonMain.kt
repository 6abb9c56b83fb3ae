/*
 * Declares the four commonMain drawables as lazily built DrawableResource properties on
 * Res.drawable. Each points at one file under the MD path with an empty qualifier set. The
 * collector function registers them by plain name for the all-drawables map.
 */
@file:OptIn(InternalResourceApi::class)

package odysseus.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix shared by every drawable path; Res.readBytes and Res.getUri prepend the same prefix.
 */
private const val MD: String = "composeResources/odysseus.composeapp.generated.resources/"

internal val Res.drawable.background: DrawableResource by lazy {
      DrawableResource(
    "drawable:background", setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/background.webp", -1, -1),
    )
)
}

internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource(
    "drawable:compose_multiplatform", setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
}

internal val Res.drawable.logo: DrawableResource by lazy {
      DrawableResource(
    "drawable:logo", setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/logo.png", -1, -1),
    )
)
}

internal val Res.drawable.logoApp: DrawableResource by lazy {
      DrawableResource(
    "drawable:logoApp", setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/logoApp.png", -1, -1),
    )
)
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Map keys drop the "drawable:" prefix that the resource IDs carry.
  map.put("background", Res.drawable.background)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("logo", Res.drawable.logo)
  map.put("logoApp", Res.drawable.logoApp)
}
