/*
 * Wires one Plugins page together. A coordinator is built from four source flows: installed
 * plugins, the internal group, marketplace suggestions and custom repositories. A view renders
 * each coordinator state, and the row selection and Update All actions sit on top. Construction
 * builds the coordinator, the button and the view; start then filters the promotion providers,
 * starts the coordinator and collects its states on the EDT. The installed and marketplace flows
 * share one readiness function, so neither emits before it returns.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.marketplace.statistics.PluginManagerUsageCollector
import com.intellij.ide.plugins.newui.LegacyPluginUiHost
import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.ide.plugins.newui.PluginManagerCustomizer
import com.intellij.ide.plugins.newui.PluginManagerFacade
import com.intellij.ide.plugins.newui.PluginOperationContext
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.unified.DefaultUnifiedPluginMarketplaceDataProvider
import com.intellij.ide.plugins.unified.PluginItemState
import com.intellij.ide.plugins.unified.PluginOccurrenceId
import com.intellij.ide.plugins.unified.UnifiedPluginInternalGroup
import com.intellij.ide.plugins.unified.UnifiedPluginInternalSourceState
import com.intellij.ide.plugins.unified.UnifiedPluginLocalSourceState
import com.intellij.ide.plugins.unified.UnifiedPluginRepositorySourceState
import com.intellij.ide.plugins.unified.UnifiedPluginUpdateAllIntent
import com.intellij.ide.plugins.unified.UnifiedPluginsPageSourceCoordinator
import com.intellij.ide.plugins.unified.UnifiedPluginsPageState
import com.intellij.ide.plugins.unified.UnifiedPluginsPageView
import com.intellij.openapi.application.EDT
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * Opens the unified Plugins page: the host puts [UnifiedPluginsPageSession.component] in its UI
 * and closes the session when it disposes of the page.
 */
fun openUnifiedPluginsPage(
  scope: CoroutineScope,
  host: LegacyPluginUiHost,
  pluginManager: PluginManagerFacade,
  customizer: PluginManagerCustomizer?,
  promotionProviders: List<PluginCategoryPromotionProvider>,
  collector: PluginManagerUsageCollector = PluginManagerUsageCollector,
): UnifiedPluginsPageSession =
  UnifiedPluginsPageSession(host, pluginManager, customizer, collector, promotionProviders, scope).also { it.start() }

/**
 * One open Plugins page: its sources, the coordinator that projects them, and the view, with the
 * row selection and Update All.
 */
class UnifiedPluginsPageSession internal constructor(
  internal val host: LegacyPluginUiHost,
  private val pluginManager: PluginManagerFacade,
  private val customizer: PluginManagerCustomizer?,
  private val collector: PluginManagerUsageCollector,
  private val promotionProviders: List<PluginCategoryPromotionProvider>,
  private val scope: CoroutineScope,
) {
  /**
   * These closures must stay above coordinator: properties initialize in declaration order, and
   * pageSource reads them while coordinator is being initialized.
   */
  private val pluginStatesReadiness: suspend () -> Unit = UnifiedPluginsPageSessionClosure5(customizer)
  private val sessionInitializationReadiness: suspend (LegacyPluginUiHost) -> Unit = UnifiedPluginsPageSessionClosure6()
  private val internalGroupLoader: suspend () -> UnifiedPluginInternalGroup? = UnifiedPluginsPageSessionClosure7
  private val listSelector: (List<PluginOccurrenceId>) -> Unit = UnifiedPluginsPageSessionClosure9(this)
  private val coordinator = pageSource()
  private val allButton = updateAllButton()
  /**
   * Query edits from the view go straight to coordinator.updateQuery. allButton must already exist
   * when this line runs.
   */
  private val view = UnifiedPluginsPageView(rowFactory(), coordinator::updateQuery, listSelector, allButton)
  /**
   * The current selection, in click order with no duplicates. Rows read it on a Ctrl or Meta press
   * to add or remove themselves.
   */
  private var selection = emptyList<PluginOccurrenceId>()
  private var priorityPromotionProviders = emptyList<PluginCategoryPromotionProvider>()
  private var renderJob: Job? = null

  val component: JComponent
    get() = view.component

  internal fun start() {
    priorityPromotionProviders = controller()
    coordinator.start()
    // Swing components are touched only on the EDT, so rendering runs on that dispatcher. The job
    // is kept so that close can stop it.
    renderJob = scope.launch(Dispatchers.EDT) {
      coordinator.state.collect { state ->
        view.render(state)
        // Update All is enabled only while some installed item in the rendered state has an
        // update.
        allButton.isEnabled = updatableModels(state).isNotEmpty()
      }
    }
  }

  fun close() {
    // Cancelling the render job first stops further view updates before the coordinator is closed.
    renderJob?.cancel()
    coordinator.close()
  }

  private fun controller(): List<PluginCategoryPromotionProvider> = promotionProviders.filter(UnifiedPluginsPageSessionControllerClosure)

  /** Waits for the plugin states, then for the host's session initialization. */
  private fun enrichmentReadiness(): suspend () -> Unit =
    UnifiedPluginsPageSessionEnrichmentReadinessClosure(pluginStatesReadiness, sessionInitializationReadiness, this)

  private fun pageSource(): UnifiedPluginsPageSourceCoordinator {
    val readiness = enrichmentReadiness()
    val provider = DefaultUnifiedPluginMarketplaceDataProvider(pluginManager, host, readiness)
    return UnifiedPluginsPageSourceCoordinator(
      scope, localSourceStates(readiness), internalSourceStates(), provider.marketplaceStates(), repositorySourceStates(),
      UnifiedPluginsPageSessionPageSourceClosure(collector),
    )
  }

  /**
   * readiness is awaited inside every combination, so no installed state is emitted until it
   * returns. Each emitted state is marked as not loading.
   */
  private fun localSourceStates(readiness: suspend () -> Unit): Flow<UnifiedPluginLocalSourceState> =
    combine(pluginManager.installedPlugins, pluginManager.updates) { models, updates ->
      readiness()
      UnifiedPluginLocalSourceState(models, host.getPluginEnabledStates(models), updates, loading = false)
    }

  private fun internalSourceStates(): Flow<UnifiedPluginInternalSourceState> = flow {
    emit(UnifiedPluginInternalSourceState(internalGroupLoader(), loading = false))
  }

  private fun repositorySourceStates(): Flow<UnifiedPluginRepositorySourceState> = flow {
    val state = try {
      UnifiedPluginRepositorySourceState(pluginManager.loadCustomRepositoryPlugins(), null, loading = false)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      // Any other failure becomes an empty state carrying an error. An exception with no message
      // gives its toString instead, such as java.io.IOException.
      UnifiedPluginRepositorySourceState(emptyMap(), e.message ?: e.toString(), loading = false)
    }
    emit(state)
  }

  private fun rowFactory(): (PluginItemState) -> JComponent {
    val select: (List<PluginOccurrenceId>) -> Unit = UnifiedPluginsPageSessionRowFactoryClosure(this)
    val selectAll: (PluginOccurrenceId) -> Unit = UnifiedPluginsPageSessionRowFactoryClosure3(this)
    return { item -> pluginRow(item, select, selectAll) }
  }

  /** A focusable row: a click selects it, a Ctrl or Meta click adds or removes it, Ctrl+A selects all. */
  private fun pluginRow(item: PluginItemState, select: (List<PluginOccurrenceId>) -> Unit, selectAll: (PluginOccurrenceId) -> Unit): JComponent {
    val id = item.occurrenceId
    val row = JPanel(FlowLayout(FlowLayout.LEFT))
    row.isFocusable = true
    row.add(JLabel(item.model.name))
    // enabled is null for plugins that are not installed, so the disabled tag shows only for a
    // known false.
    listOfNotNull(
      "installed".takeIf { item.installed },
      "disabled".takeIf { item.enabled == false },
      "update available".takeIf { item.updateAvailable },
      "restricted".takeIf { item.requiresUltimate },
      "restart required".takeIf { item.installationState == PluginInstallationState.RestartRequired },
    ).forEach { row.add(JLabel("[$it]")) }
    row.addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        // Taking focus makes the row's WHEN_FOCUSED Ctrl+A binding active.
        row.requestFocusInWindow()
        // With Ctrl or Meta held, the row is toggled: from selection [a, b], pressing b gives [a]
        // and pressing c gives [a, b, c]. A plain press gives just [c].
        select(if (e.isControlDown || e.isMetaDown) (if (id in selection) selection - id else selection + id) else listOf(id))
      }
    })
    // Meta is bound as well as Ctrl, so the shortcut also works with the Command key on macOS.
    for (modifier in listOf(InputEvent.CTRL_DOWN_MASK, InputEvent.META_DOWN_MASK)) {
      row.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, modifier), "selectAll")
    }
    row.actionMap.put("selectAll", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent?) = selectAll(id)
    })
    return row
  }

  private fun updateAllButton(): JButton {
    val onIntent: (UnifiedPluginUpdateAllIntent) -> Unit = UnifiedPluginsPageSessionUpdateAllButtonClosure(this)
    val button = JButton("Update All")
    button.isEnabled = false
    // The models are read from the coordinator's current state at click time, not from the last
    // render.
    button.addActionListener { onIntent(UnifiedPluginUpdateAllIntent(updatableModels(coordinator.state.value))) }
    return button
  }

  /** The installed models with an update, each once. */
  private fun updatableModels(state: UnifiedPluginsPageState): List<PluginUiModel> =
    state.sections.flatMap { it.items }.filter { it.installed && it.updateAvailable }.map { it.model }.distinctBy { it.pluginId }

  /**
   * A fresh executor is built for each intent and used for every model in it.
   */
  private fun updateAllExecutor(): (PluginUiModel) -> PluginOperationContext? = UnifiedPluginsPageSessionUpdateAllExecutorClosure(host)

  /** Runs the host's update operations; a model the host makes no context for is skipped. */
  internal fun handleUpdateAllIntent(intent: UnifiedPluginUpdateAllIntent) {
    // Models the executor maps to null are dropped: for example, three models with one null give
    // two contexts.
    val contexts = intent.models.mapNotNull(updateAllExecutor())
    // All contexts go to the host in one call, and the host is not called at all when none remain.
    if (contexts.isNotEmpty()) host.runPluginOperations(contexts)
  }

  internal fun selectOccurrences(occurrences: List<PluginOccurrenceId>) {
    // distinct keeps the first position of each occurrence, so [a, b, a] becomes [a, b].
    selection = occurrences.distinct()
    view.showSelection(selection.toSet())
  }

  /** Selects every displayed occurrence, keeping [occurrence] as the lead. */
  internal fun selectAllDisplayed(occurrence: PluginOccurrenceId) {
    // The lead goes first and the rest keep display order: displayed [a, b, c] with lead b gives
    // [b, a, c].
    selectOccurrences(listOf(occurrence) + view.displayedOccurrences().filter { it != occurrence })
  }
}
