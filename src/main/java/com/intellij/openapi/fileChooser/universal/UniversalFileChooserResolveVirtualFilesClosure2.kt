package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Resolves [paths] in parallel in the given scope, dropping paths that cannot be found.
 */
internal class UniversalFileChooserResolveVirtualFilesClosure2(private val paths: List<Path>) : suspend (CoroutineScope) -> List<VirtualFile> {
  override suspend fun invoke(scope: CoroutineScope): List<VirtualFile> {
    // Output keeps the order of paths, minus unresolved entries; empty input gives an empty list.
    return paths.map { path ->
      scope.async {
        // Each lookup runs as its own child of the caller's scope, so a failure in one cancels the
        // siblings.
        UniversalFileChooser.toVirtualFile(path)
      }
    }.awaitAll().filterNotNull()
  }
}
