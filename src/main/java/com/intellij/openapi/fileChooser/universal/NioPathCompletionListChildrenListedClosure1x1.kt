package com.intellij.openapi.fileChooser.universal

import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope

/**
 * Lists the directory off the EDT; null when the text names no directory, which shows no results
 * and caches nothing.
 */
internal class NioPathCompletionListChildrenListedClosure1x1(
  private val completion: NioPathCompletion,
  private val pathText: String,
  private val showHidden: Boolean,
  private val directoryText: String,
) : suspend (CoroutineScope) -> NioPathCompletion.DirectoryListing? {
  override suspend fun invoke(scope: CoroutineScope): NioPathCompletion.DirectoryListing? {
    completion.prepareCompletion()
    // Text that does not parse, or names no existing directory, gives null.
    val directory = completion.pathParser(pathText)?.takeIf { Files.isDirectory(it) } ?: return null
    // The listing keeps the directory text and hidden-files flag it was made with. An IOException
    // from listDirectory propagates.
    return NioPathCompletion.DirectoryListing(
      directoryText, showHidden,
      NioFileChooserUtil.listDirectory(directory, completion.chooseFiles, completion.chooseArchives, showHidden),
    )
  }
}
