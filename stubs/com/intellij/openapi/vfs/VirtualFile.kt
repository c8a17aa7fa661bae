// Stand-in for the host IDE's virtual file: a file of the local file system.
package com.intellij.openapi.vfs

import java.nio.file.Path

class VirtualFile internal constructor(private val nioPath: Path) {
  val path: String
    get() = nioPath.toString()

  fun toNioPath(): Path = nioPath

  override fun toString(): String = path
}
