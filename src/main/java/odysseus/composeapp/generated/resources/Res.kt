/*
 * Res is the root object whose nested empty objects act as receivers for the per-kind resource
 * extension properties. readBytes suspends and getUri resolves; both take a path relative to the
 * generated resources directory, such as "drawable/logo.png".
 */
@file:OptIn(InternalResourceApi::class)

package odysseus.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object array

  public object drawable

  public object font

  public object plurals

  public object string

  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/odysseus.composeapp.generated.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/odysseus.composeapp.generated.resources/$path")
}
