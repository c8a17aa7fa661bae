package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves the raw paths in [paths] into the [VirtualFile]s handed to the caller.
 *
 * Paths are resolved in parallel, and null results (paths whose virtual entry cannot be found)
 * are dropped.
 */
internal class UniversalFileChooserToVirtualFilesResolvedClosure2(private val paths: List<Path>) : suspend (CoroutineScope) -> List<VirtualFile> {
  /**
   * The scope argument is not used here; the resolution work runs under resolveVirtualFiles.
   */
  override suspend fun invoke(scope: CoroutineScope): List<VirtualFile> = UniversalFileChooser.resolveVirtualFiles(paths)
}
