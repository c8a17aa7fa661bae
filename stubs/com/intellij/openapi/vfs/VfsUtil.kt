// Stand-in for the host IDE's virtual file lookup, over java.nio; with no cache, every lookup is fresh.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

object VfsUtil {
  @Suppress("UNUSED_PARAMETER")
  fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? {
    val path = file.toAbsolutePath().normalize()
    return if (Files.exists(path)) VirtualFile(path) else null
  }
}
