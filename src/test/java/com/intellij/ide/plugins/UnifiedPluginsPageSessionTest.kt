/*
 * Drives an opened unified plugins page through its Swing component. Helpers walk the component
 * tree to read visible label texts, find rows by their first label, and tell selected rows by the
 * list selection background color. The host records the update name of each plugin operation, so
 * tests can check which updates ran and in what order. Every test must mark plugin states loaded
 * and the host initialized before results render. Afterwards the session is closed and the scope
 * cancelled.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.newui.LegacyPluginUiHost
import com.intellij.ide.plugins.newui.PluginManagerCustomizer
import com.intellij.ide.plugins.newui.PluginManagerFacade
import com.intellij.ide.plugins.newui.PluginOperationContext
import com.intellij.ide.plugins.unified.UnifiedPluginUpdateAllIntent
import com.intellij.ide.plugins.unified.id
import com.intellij.ide.plugins.unified.model
import com.intellij.openapi.fileChooser.universal.onEdt
import com.intellij.openapi.fileChooser.universal.waitUntil
import java.awt.Component
import java.awt.Container
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.UIManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Pre-order, depth-first: the component itself comes first, then each child's subtree in child
 * order. A non-container yields only itself.
 */
internal fun Component.descendants(): Sequence<Component> =
  sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.descendants() } ?: emptySequence())

/**
 * Collected inside onEdt. Invisible labels are left out, so assertions see only what the page
 * shows.
 */
internal fun Component.labelTexts(): List<String> = onEdt { descendants().filterIsInstance<JLabel>().filter { it.isVisible }.map { it.text }.toList() }

class UnifiedPluginsPageSessionTest {
  private val lang = model("lang", "Lang Tools")
  private val cloud = model("cloud", "Cloud Deploy")
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val operations = ArrayList<String>()
  /**
   * Three installed models, with updates for cloud and md. The lambdas supply two suggested models
   * and one under a repository, which the first test sees as Installed (3), Suggested (2) and
   * Custom repositories (1): 6 results in all.
   */
  private val pluginManager = PluginManagerFacade(
    listOf(lang, cloud, model("md", "Markdown Helper")), listOf(model("cloud", "Cloud Deploy 2"), model("md", "Markdown Helper 2")), emptySet(),
    { listOf(cloud, model("infra", "Infra Files")) }, { emptyList() }, { mapOf("Company" to listOf(model("lint", "Company Lint"))) },
  )
  /**
   * Logs each operation's update name before delegating, so the log keeps the order in which
   * updates ran.
   */
  private val host = object : LegacyPluginUiHost(pluginManager, setOf(id("md"))) {
    override fun runPluginOperations(contexts: List<PluginOperationContext>) {
      operations += contexts.map { it.update.name }
      super.runPluginOperations(contexts)
    }
  }
  private val customizer = PluginManagerCustomizer()
  /**
   * Opened when the test instance is built, so each test gets its own page; close() releases it.
   */
  private val session = onEdt { openUnifiedPluginsPage(scope, host, pluginManager, customizer, emptyList()) }

  @AfterTest
  fun close() {
    session.close()
    scope.cancel()
  }

  /**
   * Both signals are needed before the page leaves its loading state. Waiting for "6 results"
   * ensures every section has rendered before a test interacts with it.
   */
  private fun ready() {
    customizer.markPluginStatesLoaded()
    host.markSessionInitialized()
    waitUntil { "6 results" in session.component.labelTexts() }
  }

  /**
   * A row is a panel whose first child is a label with the plugin name. first throws when no row
   * shows that name; with a name in several sections, it returns the earliest in tree order.
   */
  private fun row(name: String): JComponent = onEdt {
    session.component.descendants().filterIsInstance<JPanel>().first { (it.components.firstOrNull() as? JLabel)?.text == name }
  }

  /**
   * A row counts as selected only while its background equals the look-and-feel list selection
   * color.
   */
  private fun selectedRows(): List<String> = onEdt {
    session.component.descendants().filterIsInstance<JPanel>()
      .filter { it.components.firstOrNull() is JLabel && it.background == UIManager.getColor("List.selectionBackground") }
      .map { (it.components[0] as JLabel).text }.toList()
  }

  @Test
  fun `the page waits for the plugin states and the host's initialization, then renders the sections`() {
    customizer.markPluginStatesLoaded()
    // Gives the page time to render with only the plugin states loaded, showing that it still
    // waits for the host.
    Thread.sleep(300)
    assertTrue("Loading results…" in session.component.labelTexts())
    host.markSessionInitialized()
    waitUntil { "6 results" in session.component.labelTexts() }
    assertTrue(session.component.labelTexts().containsAll(listOf("Installed (3)", "Suggested (2)", "Custom repositories (1)", "[disabled]")))
  }

  @Test
  fun `Update All updates the installed items with updates, skipping a model the host has no update for, then shows them restart-required`() {
    ready()
    // The intent names lang and cloud, but only cloud has an update, so exactly one operation,
    // Cloud Deploy 2, is recorded before onEdt returns.
    onEdt { session.handleUpdateAllIntent(UnifiedPluginUpdateAllIntent(listOf(lang, cloud))) }
    assertEquals(listOf("Cloud Deploy 2"), operations)
    val button = onEdt { session.component.descendants().filterIsInstance<JButton>().single { it.text == "Update All" } }
    // The button stays usable because the md update is still pending.
    waitUntil { "Cloud Deploy 2" in session.component.labelTexts() && button.isEnabled }
    onEdt { button.doClick() }
    waitUntil { !button.isEnabled && "[update available]" !in session.component.labelTexts() }
    // Update All runs only the remaining Markdown Helper 2, which is appended after the earlier
    // operation.
    assertEquals(listOf("Cloud Deploy 2", "Markdown Helper 2"), operations)
    waitUntil { "[restart required]" in session.component.labelTexts() }
  }

  @Test
  fun `rows are selected by click, by Ctrl-click and all at once from one row`() {
    ready()
    // Calls the row's mouse listeners directly with a synthetic single press at (1, 1), carrying
    // the given modifiers.
    fun press(row: JComponent, modifiers: Int = 0) = onEdt {
      row.mouseListeners.forEach { it.mousePressed(MouseEvent(row, MouseEvent.MOUSE_PRESSED, 0, modifiers, 1, 1, 1, false)) }
    }
    press(row("Lang Tools"))
    assertEquals(listOf("Lang Tools"), selectedRows())
    // Ctrl adds the row to the selection instead of replacing it.
    press(row("Infra Files"), InputEvent.CTRL_DOWN_MASK)
    assertEquals(listOf("Lang Tools", "Infra Files"), selectedRows())
    val langRow = row("Lang Tools")
    // Runs the action bound to Ctrl+A in the row's focused input map. It selects every row on the
    // page, 6 in all, matching the result count.
    onEdt { langRow.actionMap[langRow.getInputMap(JComponent.WHEN_FOCUSED)[KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK)]].actionPerformed(null) }
    assertEquals(6, selectedRows().size)
  }
}
