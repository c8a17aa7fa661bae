/*
 * Wraps the lookup of one path as a suspend function of a coroutine scope, giving the matching
 * virtual file or null.
 */
package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class UniversalFileChooserToVirtualFileClosure2(private val path: Path) : suspend (CoroutineScope) -> VirtualFile? {
  /**
   * The true flag lets the lookup refresh the virtual file system for a path it does not yet know;
   * the scope is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): VirtualFile? =
    VfsUtil.findFile(path, true)
}
