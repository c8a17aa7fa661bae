/*
 * Runs the unified Plugins page in a Swing window against a facade filled with sample plugins.
 * Project suggestions answer after 400 ms and Staff Picks after 800 ms, so the page first shows a
 * marketplace section that is still loading. The page is opened on the event dispatch thread. A
 * coroutine on the same scope reports the plugin states and then the session initialization, 300
 * ms apart. Closing the window closes the session and then cancels the scope, which also stops
 * that coroutine if it is still waiting.
 */
package examples

import com.intellij.ide.plugins.PluginCategoryPromotionProvider
import com.intellij.ide.plugins.newui.LegacyPluginUiHost
import com.intellij.ide.plugins.newui.PluginManagerCustomizer
import com.intellij.ide.plugins.newui.PluginManagerFacade
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.openUnifiedPluginsPage
import com.intellij.openapi.extensions.PluginId
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.IOException
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun plugin(id: String, name: String, vararg tags: String) = PluginUiModel(PluginId.getId(id), name, tags.toList())

/**
 * Does the host's part for the Plugins page: sample plugins behind the host's stand-ins, and a
 * window showing the page. With `--staff-picks-offline` the Staff Picks source fails.
 */
fun main(args: Array<String>) {
  val langTools = plugin("lang.tools", "Lang Tools", "Languages")
  val cloudDeploy = plugin("cloud.deploy", "Cloud Deploy", "Cloud", "Tools")
  val markdown = plugin("markdown.helper", "Markdown Helper", "Editor")
  val infraFiles = plugin("infra.files", "Infra Files", "Cloud")
  // Two of the update entries reuse installed ids, so Cloud Deploy and Markdown Helper are the
  // updatable ones. systems.lang is marked Ultimate-only and also appears among the project
  // suggestions.
  val pluginManager = PluginManagerFacade(
    installed = listOf(langTools, cloudDeploy, markdown),
    updates = listOf(plugin("cloud.deploy", "Cloud Deploy 2.0", "Cloud", "Tools"), plugin("markdown.helper", "Markdown Helper 1.5", "Editor")),
    ultimateOnly = setOf(PluginId.getId("systems.lang")),
    projectSuggestions = {
      delay(400)
      listOf(cloudDeploy, infraFiles, plugin("systems.lang", "Systems Lang", "Languages"))
    },
    staffPicks = {
      delay(800)
      if ("--staff-picks-offline" in args) throw IOException("Staff Picks are offline")
      listOf(plugin("bracket.colors", "Bracket Colors", "Editor", "UI"), infraFiles)
    },
    customRepositories = { mapOf("https://plugins.example.com" to listOf(plugin("company.lint", "Company Lint", "Tools"))) },
  )
  val host = LegacyPluginUiHost(pluginManager, disabled = setOf(markdown.pluginId))
  val customizer = PluginManagerCustomizer()
  // One provider reports a priority category and the other does not.
  val promotionProviders = listOf(true, false).map {
    object : PluginCategoryPromotionProvider {
      override fun isPriorityCategory() = it
    }
  }
  // The SupervisorJob keeps one failed child coroutine from cancelling the others on this scope.
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  SwingUtilities.invokeLater {
    val session = openUnifiedPluginsPage(scope, host, pluginManager, customizer, promotionProviders)
    val frame = JFrame("Plugins")
    frame.contentPane.add(session.component)
    // With DISPOSE_ON_CLOSE the window is disposed and windowClosed fires, instead of the process
    // exiting.
    frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    frame.addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) {
        session.close()
        scope.cancel()
      }
    })
    frame.setSize(900, 700)
    frame.isVisible = true
  }
  scope.launch {
    delay(300)
    customizer.markPluginStatesLoaded()
    delay(300)
    host.markSessionInitialized()
  }
}
