package com.intellij.openapi.fileChooser.universal

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

internal object NioFileChooserUtil {
  private val ARCHIVE_EXTENSIONS = setOf("zip", "jar")

  data class DirectoryEntry(val name: String, val isDirectory: Boolean)

  /**
   * The children that may be shown: directories always (so completion and navigation can descend),
   * files when files or, for archives, archives may be chosen; hidden ones only if [showHidden].
   * Directories come first, then names ignoring case. Blocking.
   */
  @Throws(IOException::class)
  fun listDirectory(directory: Path, chooseFiles: Boolean, chooseArchives: Boolean, showHidden: Boolean): List<DirectoryEntry> =
    Files.newDirectoryStream(directory).use { children ->
      children.filter { showHidden || !Files.isHidden(it) }
        .map { DirectoryEntry(it.fileName.toString(), Files.isDirectory(it)) }
        .filter { it.isDirectory || chooseFiles || chooseArchives && isArchive(it.name) }
        .sortedWith(compareBy<DirectoryEntry> { !it.isDirectory }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }.thenBy { it.name })
    }

  /**
   * With no dot the extension is "", so a file named "zip" is not an archive; "X.ZIP" is.
   */
  fun isArchive(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in ARCHIVE_EXTENSIONS
}

/**
 * The text of [base] up to and including its last '/', if it parses as a path; no file system
 * access, since it runs on the EDT.
 */
internal fun directoryTextOf(base: String, pathParser: (String) -> Path?): String? {
  // For "/usr/lo" the result is "/usr/"; text with no '/' gives null.
  val slash = base.lastIndexOf('/')
  if (slash < 0) return null
  // A prefix the parser rejects gives null rather than an unparsed directory.
  return base.take(slash + 1).takeIf { pathParser(it) != null }
}

/** `~` or `~/…`; `~bob/x` is not relative to the home directory. */
internal fun String.isHomeRelative(): Boolean = this == "~" || startsWith("~/")
