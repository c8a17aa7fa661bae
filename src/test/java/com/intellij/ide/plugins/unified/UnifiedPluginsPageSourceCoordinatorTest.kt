/*
 * Feeds a page source coordinator fixed flows for the local, internal, marketplace and repository
 * sources. It checks the sections projected for each query, the results announcement, and that
 * stale projections are dropped. Tests call start before reading sections. sectionsFor sets a
 * query and waits up to five seconds for a state with that query and four sections, none still
 * loading. The reset callback counts how often the search statistics are reset.
 */
package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginUpdatesEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame

class UnifiedPluginsPageSourceCoordinatorTest {
  private val lang = model("lang", "Lang Tools", "Languages")
  private val cloud = model("cloud", "Cloud Deploy", "Cloud", "Tools")
  private val markdown = model("md", "Markdown Helper", "Editor")
  private val infra = model("infra", "Infra Files", "Cloud")
  private val resets = AtomicInteger()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Lang and cloud are enabled, md is disabled, and cloud has an update; the /updates and
   * /disabled queries pick these out.
   */
  private val local = UnifiedPluginLocalSourceState(
    listOf(lang, cloud, markdown), mapOf(id("lang") to true, id("cloud") to true, id("md") to false),
    PluginUpdatesEvent(listOf(model("cloud", "Cloud Deploy 2"))), loading = false,
  )
  /**
   * Suggests cloud and infra, and carries the error that the announcement reports once the
   * sections are ready.
   */
  private val marketplace = UnifiedPluginMarketplaceSourceState(
    buildMarketplaceSnapshot(listOf(cloud, infra), PluginUpdatesEvent(emptyList()), 1, emptyMap(), emptyMap(), emptyList(), emptyList(), emptyMap(), emptyMap()),
    error = "Could not load Staff Picks: offline", loading = false,
  )
  /**
   * The internal group Team holds lang and cloud. The trailing lambda counts resets.
   */
  private val coordinator = UnifiedPluginsPageSourceCoordinator(
    scope,
    flowOf(local),
    flowOf(UnifiedPluginInternalSourceState(UnifiedPluginInternalGroup("Team", setOf(id("lang"), id("cloud"))), loading = false)),
    flowOf(marketplace),
    flowOf(UnifiedPluginRepositorySourceState(mapOf("Company" to listOf(model("lint", "Company Lint"))), null, loading = false)),
  ) { resets.incrementAndGet() }

  @AfterTest
  fun close() {
    coordinator.close()
    scope.cancel()
  }

  /** Section titles with the names of their items, once the query is projected. */
  private fun sectionsFor(query: String): Map<String, List<String>> = runBlocking {
    coordinator.updateQuery(query)
    withTimeout(5000) {
      // Checks the raw query as well, because an earlier ready state may still hold the previous
      // query.
      coordinator.state.first { state -> state.query.rawQuery == query && state.sections.size == 4 && state.sections.none { it.status is PluginSectionStatus.Loading } }
    }.sections.associate { section -> section.title to section.items.map { it.model.name } }
  }

  @Test
  fun `sections are filtered by text, updates and tag`() {
    // Before start, the announcement reports loading.
    assertEquals("Loading results…", pluginResultsAnnouncement(coordinator.state.value))
    coordinator.start()
    // A blank query filters nothing, so Team lists both of its members.
    val all = sectionsFor(" ")
    assertEquals(listOf("Lang Tools", "Cloud Deploy"), all["Team"])
    assertEquals(listOf("Company Lint"), all["Custom repositories"])
    // Text matching ignores case, and every section stays present even when it ends up empty.
    assertEquals(
      mapOf("Installed" to listOf("Cloud Deploy"), "Team" to listOf("Cloud Deploy"), "Suggested" to listOf("Cloud Deploy"), "Custom repositories" to emptyList()),
      sectionsFor("CLOUD"),
    )
    assertEquals(listOf("Cloud Deploy"), sectionsFor("/updates")["Installed"])
    assertEquals(listOf("Markdown Helper"), sectionsFor("/disabled")["Installed"])
    // The tag matches case-insensitively and picks both suggested models tagged Cloud.
    assertEquals(listOf("Cloud Deploy", "Infra Files"), sectionsFor("tag:cloud")["Suggested"])
    // With all sections ready, the marketplace error is announced instead of the count.
    assertEquals("Could not load Staff Picks: offline", pluginResultsAnnouncement(coordinator.state.value))
  }

  @Test
  fun `a projection superseded by a newer query is dropped`() = runBlocking {
    // Captured before any query change, so it is stale by the time the projection runs.
    val staleQuery = coordinator.query
    coordinator.start()
    sectionsFor("cloud")
    val current = coordinator.state.value
    // Builds a projection closure with a chosen query and token, which is invoked directly in this
    // scope.
    fun projection(query: PluginsQueryState, token: Long) = UnifiedPluginsPageSourceCoordinatorScheduleProjectionLockedClosure(
      query, local, marketplace, UnifiedPluginRepositorySourceState(emptyMap(), null, false),
      UnifiedPluginInternalSourceState(null, false), null, coordinator, token,
    )
    // Neither a stale query nor an older token may replace the state. Only the current query with
    // the current token does.
    projection(staleQuery, coordinator.projectionToken)(this)
    projection(coordinator.query, coordinator.projectionToken - 1)(this)
    assertSame(current, coordinator.state.value)
    projection(coordinator.query, coordinator.projectionToken)(this)
    assertNotSame(current, coordinator.state.value)
  }

  @Test
  fun `clearing the query resets the search statistics`() {
    coordinator.start()
    sectionsFor("cloud")
    // Clearing twice still counts one reset, so only a change to an empty query resets the
    // statistics.
    sectionsFor("")
    sectionsFor("")
    assertEquals(1, resets.get())
  }

  @Test
  fun `the announcement tells of loading first, then the first error, then the count`() {
    // Every item gets a distinct id and model, taken from its index.
    fun section(status: PluginSectionStatus, items: Int = 0) =
      UnifiedPluginsPageSection(UnifiedPluginSectionId.Installed, "S", status, List(items) { PluginItemState(PluginOccurrenceId(UnifiedPluginSectionId.Installed, id("$it")), model("$it"), true, true, false) })
    fun announce(vararg sections: UnifiedPluginsPageSection) = pluginResultsAnnouncement(UnifiedPluginsPageState(PluginsQueryState(), sections.toList()))
    val failed = section(PluginSectionStatus.Failed(PluginSectionError("down")))
    // Any loading section makes the announcement say loading, even after a failed one.
    assertEquals("Loading results…", announce(failed, section(PluginSectionStatus.Loading(true), 2)))
    // Otherwise the first error in section order is announced, here the degraded section's
    // "partial" ahead of the failed "down".
    assertEquals("partial", announce(section(PluginSectionStatus.Degraded(PluginSectionError("partial")), 1), failed))
    // With no loading or error, items are counted across all sections: 2 + 1 = 3.
    assertEquals("3 results", announce(section(PluginSectionStatus.Ready, 2), section(PluginSectionStatus.Ready, 1)))
  }
}
