/*
 * Drives UnifiedPluginsPageView on the Swing event thread through onEdt, then reads back label
 * texts, toggle accessibility and emitted queries. The view renders each item as a label carrying
 * its model name, and every query it emits is appended to queries, so assertions can inspect both
 * the component tree and the callback history. The first test renders one ready section and one
 * failed section, then clicks a header toggle to collapse and expand it. The second test types
 * into the search field and changes the filter combo, and checks the query strings that come out.
 */
package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.descendants
import com.intellij.ide.plugins.labelTexts
import com.intellij.openapi.fileChooser.universal.onEdt
import javax.accessibility.AccessibleRole
import javax.accessibility.AccessibleState
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.JToggleButton
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UnifiedPluginsPageViewTest {
  private val queries = ArrayList<String>()
  /**
   * Built on the event thread, like every other touch of the view here; Swing components are meant
   * to be used only from that thread.
   */
  private val view = onEdt { UnifiedPluginsPageView({ JLabel(it.model.name) }, { queries += it }, {}, JButton("Update All")) }

  /**
   * Every item sits in the Installed section, and its occurrence id and model both come from the
   * same name, so item("a") renders as the label "a".
   */
  private fun item(name: String) = PluginItemState(PluginOccurrenceId(UnifiedPluginSectionId.Installed, id(name)), model(name), true, true, false)

  @Test
  fun `sections render with the announcement and collapse through their header toggle`() {
    onEdt {
      view.render(UnifiedPluginsPageState(PluginsQueryState(), listOf(
        UnifiedPluginsPageSection(UnifiedPluginSectionId.Installed, "Installed", PluginSectionStatus.Ready, listOf(item("a"), item("b"))),
        UnifiedPluginsPageSection(UnifiedPluginSectionId.Marketplace, "Suggested", PluginSectionStatus.Failed(PluginSectionError("offline")), emptyList()),
      )))
    }
    // A header shows its item count, and a failed section adds " — " plus its error text; the
    // error also appears as its own label, while the empty failed section adds no item labels.
    assertEquals(listOf("Installed (2)", "a", "b", "Suggested (0) — offline", "offline"), view.component.labelTexts())
    // The destructuring relies on the toggles coming in section order: Installed first, then
    // Suggested.
    val (installed, suggested) = onEdt { view.component.descendants().filterIsInstance<JToggleButton>().toList() }
    fun accessible(toggle: JToggleButton) = onEdt { toggle.accessibleContext.let { it.accessibleRole to it.accessibleStateSet } }

    // The empty failed section's header reports itself as a plain panel with no expanded or
    // collapsed state, while a section that has items reports as an expanded toggle button.
    assertEquals(AccessibleRole.PANEL, accessible(suggested).first)
    assertFalse(accessible(suggested).second.contains(AccessibleState.EXPANDED) || accessible(suggested).second.contains(AccessibleState.COLLAPSED))
    assertEquals(AccessibleRole.TOGGLE_BUTTON, accessible(installed).first)
    assertTrue(accessible(installed).second.contains(AccessibleState.EXPANDED))

    // Collapsing removes only the item labels; both headers and the failure text stay, and no
    // occurrences count as displayed.
    onEdt { installed.doClick() }
    assertEquals(listOf("Installed (2)", "Suggested (0) — offline", "offline"), view.component.labelTexts())
    assertTrue(accessible(installed).second.contains(AccessibleState.COLLAPSED))
    assertEquals(emptyList(), onEdt { view.displayedOccurrences() })
    onEdt { installed.doClick() }
    // A second click expands the section again, so both occurrences are displayed once more.
    assertEquals(2, onEdt { view.displayedOccurrences() }.size)
  }

  @Test
  fun `typing and the installed filter change the query`() {
    val search = onEdt { view.component.descendants().filterIsInstance<JTextField>().single() }
    onEdt {
      search.text = "cloud /enabled"
      // Index 3 of the filter combo turns the "/enabled" token in the search text into "/updates".
      view.component.descendants().filterIsInstance<JComboBox<*>>().single().selectedIndex = 3
    }
    assertEquals("cloud /updates", queries.last())
    // Typing emits "cloud /enabled" before the combo change emits "cloud /updates"; distinct()
    // tolerates repeats of either value but rejects any other query.
    assertEquals(listOf("cloud /enabled", "cloud /updates"), queries.distinct())
  }
}
