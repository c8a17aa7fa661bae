/*
 * Keeps the latest state of each of four sources and the current query, and turns them into one
 * page state on Dispatchers.Default whenever any of them changes. start launches one collector per
 * flow, and each collected value replaces its source's stored state through accept. accept,
 * updateQuery and close all take the same lock, so every projection is scheduled against a
 * consistent snapshot. Scheduling cancels the previous projection job and hands the new one a
 * snapshot, the current cache and a fresh token. After close, incoming states and queries are
 * dropped.
 */
package com.intellij.ide.plugins.unified

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Collects the four sources and projects them with the query into the page [state], off the EDT;
 * a newer source state or query supersedes a running projection.
 */
internal class UnifiedPluginsPageSourceCoordinator(
  private val scope: CoroutineScope,
  private val localStates: Flow<UnifiedPluginLocalSourceState>,
  private val internalStates: Flow<UnifiedPluginInternalSourceState>,
  private val marketplaceStates: Flow<UnifiedPluginMarketplaceSourceState>,
  private val repositoryStates: Flow<UnifiedPluginRepositorySourceState>,
  private val onSearchReset: () -> Unit,
) {
  /**
   * Guards closed, query, the four source states, the token, the projection job and the cache
   * handed to new projections.
   */
  internal val lock = Any()
  internal var closed = false
  /**
   * Rises by one for each scheduled projection, so each projection job carries a distinct token.
   */
  internal var projectionToken = 0L
  internal var query = PluginsQueryState()
  internal var projectionJob: Job? = null
  internal var projectionCache: UnifiedPluginsPageProjectionCache? = null
  /**
   * Each source starts as loading with no data, until its flow first emits.
   */
  private var localState = UnifiedPluginLocalSourceState(emptyList(), emptyMap(), null, loading = true)
  private var internalState = UnifiedPluginInternalSourceState(null, loading = true)
  private var marketplaceState = UnifiedPluginMarketplaceSourceState(null, null, loading = true)
  private var repositoryState = UnifiedPluginRepositorySourceState(emptyMap(), null, loading = true)
  private var sourceJobs = emptyList<Job>()

  /**
   * Computed synchronously with no cache and a no-op cancellation check, so state has a value
   * before start is called.
   */
  internal val mutableState = MutableStateFlow(
    projectUnifiedPluginsPageSourceState(query, localState, marketplaceState, repositoryState, internalState, cache = null, checkCanceled = {}).state
  )

  val state: StateFlow<UnifiedPluginsPageState>
    get() = mutableState

  fun start() {
    // Kept so that close can cancel the collectors.
    sourceJobs = listOf(
      scope.launch { localStates.collect(UnifiedPluginsPageSourceCoordinatorStartClosure3x1(this@UnifiedPluginsPageSourceCoordinator)) },
      scope.launch { internalStates.collect(UnifiedPluginsPageSourceCoordinatorStartClosure4x1(this@UnifiedPluginsPageSourceCoordinator)) },
      scope.launch { marketplaceStates.collect(UnifiedPluginsPageSourceCoordinatorStartClosure5x1(this@UnifiedPluginsPageSourceCoordinator)) },
      scope.launch { repositoryStates.collect(UnifiedPluginsPageSourceCoordinatorStartClosure6x1(this@UnifiedPluginsPageSourceCoordinator)) },
    )
  }

  fun acceptLocalState(state: UnifiedPluginLocalSourceState) = accept { localState = state }

  fun acceptInternalState(state: UnifiedPluginInternalSourceState) = accept { internalState = state }

  fun acceptMarketplaceState(state: UnifiedPluginMarketplaceSourceState) = accept { marketplaceState = state }

  fun acceptRepositoryState(state: UnifiedPluginRepositorySourceState) = accept { repositoryState = state }

  private inline fun accept(update: () -> Unit) {
    synchronized(lock) {
      // Because accept is inline, this return leaves accept, so a state that arrives after close
      // is neither stored nor projected.
      if (closed) return
      update()
      scheduleProjectionLocked()
    }
  }

  /** Called with the lock held, so the job is assigned before the projection can finish. */
  private fun scheduleProjectionLocked() {
    projectionJob?.cancel()
    val token = ++projectionToken
    projectionJob = scope.launch(Dispatchers.Default, block = UnifiedPluginsPageSourceCoordinatorScheduleProjectionLockedClosure(
      query, localState, marketplaceState, repositoryState, internalState, projectionCache, this, token,
    ))
  }

  /** Clearing the query resets the search statistics. */
  fun updateQuery(rawQuery: String) {
    val reset = synchronized(lock) {
      // An identical raw query neither bumps the revision nor schedules a projection.
      if (closed || rawQuery == query.rawQuery) return
      // For example, "  Foo   Bar " becomes "foo bar", and whitespace alone becomes "".
      val normalized = rawQuery.trim().split(Regex("\\s+")).joinToString(" ").lowercase()
      // True only on a change from a non-empty to an empty normalized query. Going from "git" to "
      // " resets, but going from "" to " " does not.
      val reset = normalized.isEmpty() && query.normalizedQuery.isNotEmpty()
      query = query.copy(rawQuery = rawQuery, normalizedQuery = normalized, revision = query.revision + 1)
      scheduleProjectionLocked()
      reset
    }
    // Called after the lock is released.
    if (reset) onSearchReset()
  }

  fun close() {
    synchronized(lock) {
      // Once this is set under the lock, any later accept or updateQuery does nothing.
      closed = true
      projectionJob?.cancel()
      projectionJob = null
    }
    sourceJobs.forEach { it.cancel() }
  }
}
