/*
 * Projects the captured local, marketplace, repository and internal source snapshots for one
 * query, then publishes the result on the coordinator. The projection runs outside the coordinator
 * lock; only the commit takes the lock, where the token and query revision captured at scheduling
 * decide whether the result still applies.
 */
package com.intellij.ide.plugins.unified

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class UnifiedPluginsPageSourceCoordinatorScheduleProjectionLockedClosure(
  private val requestedQuery: PluginsQueryState,
  private val requestedLocalState: UnifiedPluginLocalSourceState,
  private val requestedMarketplaceState: UnifiedPluginMarketplaceSourceState,
  private val requestedRepositoryState: UnifiedPluginRepositorySourceState,
  private val requestedInternalState: UnifiedPluginInternalSourceState,
  private val requestedProjectionCache: UnifiedPluginsPageProjectionCache?,
  private val coordinator: UnifiedPluginsPageSourceCoordinator,
  private val token: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val projectionContext = scope.coroutineContext
    // Cancellation is checked through ensureActive, so a cancelled job throws during projection
    // and never reaches the commit.
    val projected = projectUnifiedPluginsPageSourceState(
      query = requestedQuery,
      localState = requestedLocalState,
      marketplaceState = requestedMarketplaceState,
      repositoryState = requestedRepositoryState,
      internalState = requestedInternalState,
      cache = requestedProjectionCache,
      checkCanceled = projectionContext::ensureActive,
    )
    synchronized(coordinator.lock) {
      // Drop the result if the coordinator was closed or a newer projection/query superseded this one
      if (coordinator.closed || token != coordinator.projectionToken || coordinator.query.revision != requestedQuery.revision) {
        return
      }
      // Clearing the job marks that no projection is pending; a superseded run returns above and
      // leaves the newer job in place.
      coordinator.projectionJob = null
      coordinator.projectionCache = projected.cache
      // The published state carries the coordinator's current query object, which has the same
      // revision as requestedQuery.
      coordinator.mutableState.value = projected.state.copy(query = coordinator.query)
    }
  }
}
