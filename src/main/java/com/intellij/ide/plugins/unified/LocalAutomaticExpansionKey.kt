/*
 * Value whose equality compares the nullable installed filter, the installed-only command set and
 * the update-source set.
 */
package com.intellij.ide.plugins.unified

internal data class LocalAutomaticExpansionKey(
  val installedFilter: UnifiedPluginInstalledFilter?,
  val installedOnlyCommands: Set<UnifiedPluginQueryCommand>,
  val updateSources: Set<String>,
)
