/*
 * Projects the four source states into the page's sections for one query. For each section in
 * display order, it either reuses the cached section, which is already filtered, or builds the
 * section and filters its items with the query predicate. It returns the new state together with a
 * cache for the next call. A section built as null is left out of both the state and the cache.
 * checkCanceled runs before each section.
 */
package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginUiModel

/** A projected page state and the cache to project the next one with. */
internal class UnifiedPluginsPageProjection(val state: UnifiedPluginsPageState, val cache: UnifiedPluginsPageProjectionCache)

/**
 * Builds the sections from the source states and keeps the items that match the query; a section
 * whose source states are the same objects as in [cache], for the same query, is reused.
 */
internal fun projectUnifiedPluginsPageSourceState(
  query: PluginsQueryState,
  localState: UnifiedPluginLocalSourceState,
  marketplaceState: UnifiedPluginMarketplaceSourceState,
  repositoryState: UnifiedPluginRepositorySourceState,
  internalState: UnifiedPluginInternalSourceState,
  cache: UnifiedPluginsPageProjectionCache?,
  checkCanceled: () -> Unit,
): UnifiedPluginsPageProjection {
  val matches = queryPredicate(UnifiedPluginsQuery.parse(query.normalizedQuery))
  /**
   * Each section's key lists the source states it is built from. The Internal section also needs
   * the installed state, since its rows come from the installed models.
   */
  val sources = listOf(
    UnifiedPluginSectionId.Installed to listOf<Any>(localState),
    UnifiedPluginSectionId.Internal to listOf<Any>(internalState, localState),
    UnifiedPluginSectionId.Marketplace to listOf<Any>(marketplaceState),
    UnifiedPluginSectionId.Repositories to listOf<Any>(repositoryState),
  )
  val entries = LinkedHashMap<UnifiedPluginSectionId, Pair<List<Any>, UnifiedPluginsPageSection>>()
  for ((id, key) in sources) {
    checkCanceled()
    // Reuse requires the same normalized query and every key object identical by reference. A
    // state that is equal but newly made still causes the section to be rebuilt.
    val cached = cache?.takeIf { it.normalizedQuery == query.normalizedQuery }?.sections?.get(id)
      ?.takeIf { (cachedKey, _) -> cachedKey.size == key.size && cachedKey.indices.all { cachedKey[it] === key[it] } }
    // A cached section was filtered when it was built, so only a newly built section is filtered
    // here.
    val section = cached?.second
                  ?: buildSection(id, localState, marketplaceState, repositoryState, internalState)
                    ?.let { it.copy(items = it.items.filter(matches)) }
                  ?: continue
    entries[id] = key to section
  }
  /**
   * Tags come from the marketplace snapshot even when its section is filtered down, and they are
   * empty while there is no snapshot.
   */
  val state = UnifiedPluginsPageState(query, entries.values.map { it.second }, marketplaceTags = marketplaceState.snapshot?.tags.orEmpty())
  return UnifiedPluginsPageProjection(state, UnifiedPluginsPageProjectionCache(query.normalizedQuery, entries))
}

/** Every command must hold, a `tag:` must name one of the tags, and the rest must be in the name. */
private fun queryPredicate(query: UnifiedPluginsQuery): (PluginItemState) -> Boolean {
  val commands = query.commands
  val tags = query.attributeValues("tag")
  val text = query.renderExcluding(query.special)
  // Example: with commands [Updates], tags [cloud] and text deploy, a row named Cloud Deploy,
  // tagged Cloud and Tools and having an update, matches. Tags and text are compared ignoring
  // case.
  return { item ->
    commands.all {
      when (it) {
        // Enabled and Disabled never match a plugin that is not installed, whose enabled is null.
        // A query with both commands matches nothing.
        UnifiedPluginQueryCommand.Enabled -> item.enabled == true
        UnifiedPluginQueryCommand.Disabled -> item.enabled == false
        UnifiedPluginQueryCommand.Updates -> item.updateAvailable
      }
    } &&
    (tags.isEmpty() || item.model.tags.any { tag -> tags.any { it.equals(tag, ignoreCase = true) } }) &&
    (text.isEmpty() || item.model.name.contains(text, ignoreCase = true))
  }
}

/** The whole section before the query filters it; null when it is not shown at all. */
private fun buildSection(
  id: UnifiedPluginSectionId,
  localState: UnifiedPluginLocalSourceState,
  marketplaceState: UnifiedPluginMarketplaceSourceState,
  repositoryState: UnifiedPluginRepositorySourceState,
  internalState: UnifiedPluginInternalSourceState,
): UnifiedPluginsPageSection? = when (id) {
  UnifiedPluginSectionId.Installed -> {
    // Loading is told whether installed models are already present.
    val status = if (localState.loading) PluginSectionStatus.Loading(localState.models.isNotEmpty()) else PluginSectionStatus.Ready
    UnifiedPluginsPageSection(id, "Installed", status, localItems(id, localState))
  }
  UnifiedPluginSectionId.Internal -> {
    val group = internalState.group
    // With no group, the section is hidden once loading ends. While loading, it shows under the
    // title Internal with no rows.
    if (group == null && !internalState.loading) null
    else UnifiedPluginsPageSection(
      id, group?.title ?: "Internal",
      if (internalState.loading) PluginSectionStatus.Loading(false) else PluginSectionStatus.Ready,
      localItems(id, localState).filter { group != null && it.model.pluginId in group.pluginIds },
    )
  }
  UnifiedPluginSectionId.Marketplace -> {
    val snapshot = marketplaceState.snapshot
    val items = snapshot?.items.orEmpty()
    // Example: if one source failed but the other gave rows, marketplaceState.error is set and the
    // items are not empty, which gives Degraded; with no rows it gives Failed. Snapshot errors
    // alone can only give Degraded.
    val status = when {
      snapshot == null -> PluginSectionStatus.Loading(false)
      marketplaceState.loading -> PluginSectionStatus.Loading(true)
      else -> errorStatus(marketplaceState.error ?: (snapshot.errors + snapshot.expectedExplanations).firstOrNull(), items.isEmpty() && marketplaceState.error != null)
    }
    UnifiedPluginsPageSection(id, "Suggested", status, items)
  }
  UnifiedPluginSectionId.Repositories -> {
    // Plugins are merged across repositories, keeping the first model of each id. They are shown
    // as not installed and with no update.
    val models = repositoryState.pluginsByRepository.values.flatten().distinctBy { it.pluginId }
    // The section is hidden only when it has no plugins, is not loading and has no error.
    if (models.isEmpty() && !repositoryState.loading && repositoryState.error == null) null
    else {
      val status = if (repositoryState.loading) PluginSectionStatus.Loading(models.isNotEmpty())
                   else errorStatus(repositoryState.error, models.isEmpty())
      UnifiedPluginsPageSection(id, "Custom repositories", status, models.map { item(id, it, installed = false, enabled = null, updateAvailable = false) })
    }
  }
}

private fun errorStatus(error: String?, failed: Boolean): PluginSectionStatus = when {
  error == null -> PluginSectionStatus.Ready
  failed -> PluginSectionStatus.Failed(PluginSectionError(error))
  else -> PluginSectionStatus.Degraded(PluginSectionError(error))
}

private fun localItems(section: UnifiedPluginSectionId, localState: UnifiedPluginLocalSourceState): List<PluginItemState> =
  localState.models.map { model ->
    item(section, model, installed = true, enabled = localState.enabled[model.pluginId],
         updateAvailable = localState.updates?.updates.orEmpty().any { it.pluginId == model.pluginId })
  }

private fun item(section: UnifiedPluginSectionId, model: PluginUiModel, installed: Boolean, enabled: Boolean?, updateAvailable: Boolean) =
  PluginItemState(PluginOccurrenceId(section, model.pluginId), model, installed, enabled, updateAvailable)
