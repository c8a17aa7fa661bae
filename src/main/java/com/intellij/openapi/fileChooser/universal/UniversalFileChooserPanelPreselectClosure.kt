package com.intellij.openapi.fileChooser.universal

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Off-EDT preselection pass. [toSelect] computes the requested target path without blocking the
 * UI thread, then the selection is handed back onto the EDT.
 *
 * [requestId] is the value of [UniversalFileChooser.Panel.preselectRequestId] this request was
 * started with; the selection is only applied if the panel still has the same id.
 */
internal class UniversalFileChooserPanelPreselectClosure(
  private val toSelect: (suspend () -> Path?)?,
  private val panel: UniversalFileChooser.Panel,
  private val requestId: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Path computation and the filesystem checks run on the IO dispatcher so they never block the
    // EDT; only the final navigation hops back.
    withContext(Dispatchers.IO) {
      val path = try {
        toSelect?.invoke()
      }
      catch (e: Exception) {
        // Cancellation and other control-flow exceptions must propagate; only genuine failures are
        // logged and treated as "no path requested".
        rethrowControlFlowException(e)
        logger<UniversalFileChooser>().warn("Failed to compute the path to preselect", e)
        null
      }
      // A null result from pathToSelect means there is nothing to navigate to, so the EDT hop is
      // skipped entirely.
      val target = panel.pathToSelect(path) ?: return@withContext
      // In save mode an existing plain file is replaced by its parent folder; folders and the
      // other modes take the target as is.
      val effectivePath = if (panel.descriptor is FileSaverDescriptor && Files.exists(target) && !Files.isDirectory(target))
        // A root path has no parent, so the target itself is kept.
        target.parent ?: target
      else target
      UniversalFileChooser.runOnEdt {
        // Re-check the counter on the EDT: a newer request makes this one stale.
        if (requestId != panel.preselectRequestId) {
          return@runOnEdt
        }
        panel.navigateToFile(effectivePath, true)
        // No path was requested: also preselect the project tab.
        if (path == null) {
          panel.preselectProjectTab(panel.project)
        }
      }
    }
  }
}
