/*
 * Checks the marketplace data provider, merged suggestion loading, tag sorting and query parsing.
 * The plugin manager and the host log each lookup into calls, with its arguments. Provider tests
 * read that log to see which lookups enrich makes, with which ids, and that the readiness callback
 * comes first. The other tests call the helpers directly.
 */
package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.LegacyPluginUiHost
import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.ide.plugins.newui.PluginManagerFacade
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.PluginUpdatesEvent
import com.intellij.openapi.extensions.PluginId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The trailing arguments become the model's tags; the name defaults to the id.
 */
internal fun model(id: String, name: String = id, vararg tags: String) = PluginUiModel(PluginId.getId(id), name, tags.toList())

internal fun id(id: String) = PluginId.getId(id)

class UnifiedPluginMarketplaceDataTest {
  private val calls = ArrayList<String>()
  private val cloud = model("cloud", "Cloud Deploy", "Cloud", "Tools")
  private val infra = model("infra", "Infra Files", "Cloud")

  // Installed holds cloud only, with an update to Cloud Deploy 2. Both overrides delegate first
  // and then log their ids.
  private val pluginManager = object : PluginManagerFacade(listOf(cloud), listOf(model("cloud", "Cloud Deploy 2")), setOf(id("infra")), { emptyList() }, { emptyList() }, { emptyMap() }) {
    override suspend fun findInstalledPlugins(ids: Set<PluginId>) = super.findInstalledPlugins(ids).also { calls += "installed $ids" }
    override suspend fun getPluginsRequiresUltimateMap(ids: List<PluginId>) = super.getPluginsRequiresUltimateMap(ids).also { calls += "restrictions $ids" }
  }
  private val host = object : LegacyPluginUiHost(pluginManager, setOf(id("cloud"))) {
    override suspend fun getPluginEnabledStates(models: List<PluginUiModel>) = super.getPluginEnabledStates(models).also { calls += "enabled $models" }
  }
  // The callback logs "ready", so tests can see that it runs before the host lookups.
  private val provider = DefaultUnifiedPluginMarketplaceDataProvider(pluginManager, host) { calls += "ready" }

  @Test
  fun `enrich builds the snapshot from what the host knows`() = runBlocking {
    val facts = provider.loadSharedFacts()
    assertEquals(UnifiedPluginRemoteSharedFacts(emptyList(), emptyList(), mapOf(id("cloud") to PluginInstallationState.Installed)), facts)
    // The logged ids are only [cloud, infra]. The blank-named model and the repeated infra are
    // therefore left out of the lookups.
    val snapshot = provider.enrich(listOf(cloud, infra, model("nameless", " "), infra), facts, pluginManager.updates.value, 7)
    assertEquals("ready", calls.first())
    // Compared as a set, because the order of the lookups after "ready" is not fixed. Enabled
    // states are asked only for the installed cloud model.
    assertEquals(setOf("ready", "installed [cloud, infra]", "restrictions [cloud, infra]", "enabled [Cloud Deploy]"), calls.toSet())
    assertEquals(7, snapshot.contentRevision)
    assertEquals(listOf("Cloud", "Tools"), snapshot.tags)
    val (cloudItem, infraItem) = snapshot.items
    assertEquals(PluginItemState(PluginOccurrenceId(UnifiedPluginSectionId.Marketplace, id("cloud")), cloud, true, false, true, false, PluginInstallationState.Installed), cloudItem)
    assertEquals(PluginItemState(PluginOccurrenceId(UnifiedPluginSectionId.Marketplace, id("infra")), infra, false, null, false, true, null), infraItem)
  }

  @Test
  fun `enrich makes no host call for no ids or nothing installed`() = runBlocking {
    val facts = UnifiedPluginRemoteSharedFacts(emptyList(), emptyList(), emptyMap())
    // With no ids, only the installed lookup runs, with an empty set. With infra not installed,
    // the enabled-state lookup is skipped.
    provider.enrich(emptyList(), facts, PluginUpdatesEvent(emptyList()), 1)
    provider.enrich(listOf(infra), facts, PluginUpdatesEvent(emptyList()), 2)
    assertEquals(listOf("ready", "installed []", "ready", "installed [infra]", "restrictions [infra]"), calls)
  }

  @Test
  fun `merged suggestions come partial, then full, with a failing source's error`() = runBlocking {
    val failures = ArrayList<String>()
    // The first source answers at once and the second fails after 100 ms. The flow therefore emits
    // the partial result first, then the same items with the error.
    val results = loadMergedSuggestedPlugins(
      { UnifiedPluginMarketplaceFetchResult(listOf(cloud)) },
      { delay(100); error("offline") },
      onFailure = { source, e -> failures += "$source: ${e.message}" },
    ).toList()
    assertEquals(
      listOf(UnifiedPluginMarketplaceFetchResult(listOf(cloud)), UnifiedPluginMarketplaceFetchResult(listOf(cloud), "Could not load Staff Picks: offline")),
      results,
    )
    // onFailure receives the source name that also appears in the error text.
    assertEquals(listOf("Staff Picks: offline"), failures)
  }

  @Test
  fun `tags are sorted by count, then name, a plugin suggested twice counted once`() {
    // Cloud, Editor and UI each appear twice, so they lead in name order; Tools appears once and
    // comes last.
    assertEquals(listOf("Cloud", "Editor", "UI", "Tools"), sortMarketplaceTags(listOf(model("x", "x", "UI", "Cloud"), infra, model("e", "e", "Editor", "UI", "Tools"), model("f", "f", "Editor"))))
    val zed = model("zed", "Zed", "Zed")
    // Zed is listed twice but counted once, so both tags tie at one and sort by name.
    val snapshot = buildMarketplaceSnapshot(listOf(zed, model("a", "a", "Alpha"), zed), PluginUpdatesEvent(emptyList()), 1, emptyMap(), emptyMap(), emptyList(), emptyList(), emptyMap(), emptyMap())
    assertEquals(listOf("Alpha", "Zed"), snapshot.tags)
  }

  @Test
  fun `query commands, attributes and rendering`() {
    // Commands match case-insensitively, so /ENABLED is read as Enabled. An empty "tag:" adds no
    // attribute value.
    val query = UnifiedPluginsQuery.parse("foo /updates tag:cloud tag: /ENABLED")
    assertEquals(setOf(UnifiedPluginQueryCommand.Updates, UnifiedPluginQueryCommand.Enabled), query.commands)
    assertEquals(listOf("cloud"), query.attributeValues("tag"))
    // Rendering without the special parts leaves just the free text.
    assertEquals("foo", query.renderExcluding(query.special))
    // Changing the installed filter drops both existing commands, /updates included. A filter is
    // appended as /disabled, and null adds none.
    assertEquals("foo tag:cloud tag: /disabled", query.withInstalledFilter(UnifiedPluginInstalledFilter.Disabled).renderExcluding(emptyList()))
    assertEquals("foo tag:cloud tag:", query.withInstalledFilter(null).renderExcluding(emptyList()))
    val twice = UnifiedPluginsQuery.parse("a a")
    // Excluding the first of two equal parts keeps the second, so parts are told apart by
    // position, not by text.
    assertEquals("a", twice.renderExcluding(twice.parts.take(1)))
  }
}
