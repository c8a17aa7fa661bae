/*
 * Shows plugin search results as a scrolling list of collapsible sections that are rebuilt from
 * each page state. render maps every section of the state to a SectionView, reusing the cached
 * view with the same id. It then refills the content panel, puts the previously topmost section
 * back at the same scroll offset, and refreshes the sticky header and the announcement. Query
 * edits flow out through onQueryChanged, and clearing the selection flows out through
 * onSelectionChanged. The selection comes back through showSelection. An expand or collapse in a
 * section calls back onSectionRealizationChanged, which relays out the page.
 */
package com.intellij.ide.plugins.unified

import com.intellij.ide.IdeBundle
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Picks one status line for the whole page. While any section is still loading, the loading
 * message wins. Otherwise the first degraded or failed section's error message is used. If neither
 * applies, the line reports the item count.
 */
fun pluginResultsAnnouncement(state: UnifiedPluginsPageState): String {
  if (state.sections.any { it.status is PluginSectionStatus.Loading }) {
    return IdeBundle.message("plugins.configurable.results.loading")
  }

  // Sections are checked in order; a section whose error message is null is passed over, and the
  // scan moves on to the next one.
  state.sections.firstNotNullOfOrNull { section ->
    when (val status = section.status) {
      is PluginSectionStatus.Degraded -> status.error.message
      is PluginSectionStatus.Failed -> status.error.message
      is PluginSectionStatus.Loading, PluginSectionStatus.Ready -> null
    }
  }?.let { return it }

  // Counts rows across every section; for example, sections with 3, 0 and 2 items give 5.
  val totalItems = state.sections.sumOf { it.items.size }
  return IdeBundle.message("plugins.configurable.results.updated", totalItems)
}

/**
 * The page: a search field with an installed-plugins filter and the update-all button above the
 * sections, whose title sticks to the top while its section scrolls, and the results announcement
 * below. Used on the EDT.
 */
class UnifiedPluginsPageView internal constructor(
  private val rowFactory: (PluginItemState) -> JComponent,
  private val onQueryChanged: (String) -> Unit,
  private val onSelectionChanged: (List<PluginOccurrenceId>) -> Unit,
  updateAllButton: JComponent,
) {
  private val search = JTextField(30)
  /**
   * True while the filter listener rewrites the search text. Setting the text fires document
   * events, and this flag keeps those intermediate texts from being reported as queries.
   */
  private var settingSearch = false
  /**
   * Index 0 is "All"; index i maps to entry i-1, so getOrNull(-1) yields null for "All".
   */
  private val filter = JComboBox(arrayOf("All") + UnifiedPluginInstalledFilter.entries.map { it.name })
  /**
   * The single space gives the label a line of height before the first render sets real text.
   */
  private val announcement = JLabel(" ")
  private val stickyHeader = JLabel()
  private val contentPanel = JBPanelWithEmptyText()
  private val scrollPane = UnifiedPluginsPageViewScrollPaneClosure(contentPanel)
  /**
   * Cache of section views by id, kept across renders so a section's expanded state and rows
   * persist; render drops ids no longer in the state.
   */
  private val sectionViews = HashMap<UnifiedPluginSectionId, SectionView>()
  /**
   * The views of the current state, in the state's section order.
   */
  private var displayed = emptyList<SectionView>()
  /**
   * Remembered so that section views created later start out showing the current selection.
   */
  private var selected = emptySet<PluginOccurrenceId>()

  val component: JComponent = JPanel(BorderLayout())

  init {
    contentPanel.layout = BoxLayout(contentPanel, BoxLayout.Y_AXIS)
    search.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = searchChanged()
      override fun removeUpdate(e: DocumentEvent) = searchChanged()
      override fun changedUpdate(e: DocumentEvent) = searchChanged()
    })
    filter.addActionListener {
      val installedFilter = UnifiedPluginInstalledFilter.entries.getOrNull(filter.selectedIndex - 1)
      settingSearch = true
      // Replaces only the installed filter in the current query text, then reports the rewritten
      // query once through searchChanged.
      search.text = UnifiedPluginsQuery.parse(search.text).withInstalledFilter(installedFilter).renderExcluding(emptyList())
      settingSearch = false
      searchChanged()
    }
    contentPanel.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = onSelectionChanged(emptyList())
    })
    // Escape clears the selection while focus is anywhere inside the page.
    component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSelection")
    component.actionMap.put("clearSelection", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent?) = onSelectionChanged(emptyList())
    })
    // The viewport fires on both scrolling and resizing, so the sticky header follows either.
    scrollPane.viewport.addChangeListener { updateStickyHeader() }
    stickyHeader.isOpaque = true
    stickyHeader.isVisible = false
    // The header and the scroll pane overlap in a null layout. Disabling optimized drawing makes
    // Swing paint both of them. Because the header is added first, it is the topmost child.
    val overlay = object : JPanel(null) {
      override fun isOptimizedDrawingEnabled() = false

      override fun doLayout() {
        scrollPane.setBounds(0, 0, width, height)
        // The header is as tall as the scroll bar's top inset in the scroll pane class, so the
        // header does not cover the scroll bar.
        stickyHeader.setBounds(0, 0, width, JBUI.scale(40))
      }
    }
    overlay.add(stickyHeader)
    overlay.add(scrollPane)
    val toolbar = JPanel(FlowLayout(FlowLayout.LEFT))
    toolbar.add(search)
    toolbar.add(filter)
    toolbar.add(updateAllButton)
    component.add(toolbar, BorderLayout.NORTH)
    component.add(overlay, BorderLayout.CENTER)
    component.add(announcement, BorderLayout.SOUTH)
  }

  private fun searchChanged() {
    if (!settingSearch) onQueryChanged(search.text)
  }

  /** Shows the state's sections, keeping the section at the top of the viewport in place. */
  internal fun render(state: UnifiedPluginsPageState) {
    // The anchor must be taken before the content changes, while component positions still reflect
    // the old layout.
    val anchor = captureViewportAnchor()
    displayed = state.sections.map(::renderSectionView)
    // Runs after the map, so new sections are already cached; ids absent from the state are
    // evicted.
    sectionViews.keys.retainAll(state.sections.map { it.id }.toSet())
    contentPanel.removeAll()
    displayed.forEach { contentPanel.add(it.component) }
    // Lays out synchronously so that section y positions are current for the anchor restore and
    // the sticky header.
    scrollPane.validate()
    restoreViewportAnchor(anchor)
    updateStickyHeader()
    announcement.text = pluginResultsAnnouncement(state)
    search.toolTipText = "Tags: " + state.marketplaceTags.joinToString()
  }

  /**
   * A cached view is updated in place. A new view gets the remembered selection and is added to
   * the cache.
   */
  private fun renderSectionView(section: UnifiedPluginsPageSection): SectionView =
    sectionViews[section.id]?.apply { update(section) }
    ?: SectionView(section, rowFactory, UnifiedPluginsPageViewRenderSectionViewClosure1x2(this)).also {
      it.showSelection(selected)
      sectionViews[section.id] = it
    }

  /**
   * revalidate only schedules layout, so the sticky header update is deferred until the new
   * positions exist.
   */
  internal fun onSectionRealizationChanged() {
    contentPanel.revalidate()
    contentPanel.repaint()
    SwingUtilities.invokeLater(::updateStickyHeader)
  }

  internal fun showSelection(selected: Set<PluginOccurrenceId>) {
    this.selected = selected
    displayed.forEach { it.showSelection(selected) }
  }

  /** The occurrences of the expanded sections, in order. */
  internal fun displayedOccurrences(): List<PluginOccurrenceId> = displayed.flatMap { it.displayedOccurrences() }

  /**
   * Takes the lowest-placed section starting at or above the viewport top and records how far into
   * it the view is. For example, with sections at y 0, 300 and 700 and top 450, the result is the
   * section at 300 with offset 150. With no sections, the result is null.
   */
  private fun captureViewportAnchor(): ViewportAnchor? {
    val top = scrollPane.viewport.viewPosition.y
    return sectionViews.values.sortedWith(UnifiedPluginsPageViewCaptureViewportAnchorInlinedSortedByClosure())
      .lastOrNull { it.component.y <= top }
      ?.let { ViewportAnchor(it.id, top - it.component.y) }
  }

  private fun restoreViewportAnchor(anchor: ViewportAnchor?) {
    // Nothing is restored when there was no anchor or its section has left the cache.
    val section = anchor?.let { sectionViews[it.section] } ?: return
    // When the content is shorter than the viewport, max is 0.
    val max = maxOf(0, contentPanel.height - scrollPane.viewport.height)
    // For example, if that section now starts at 500, the view goes to 650, clamped into 0..max.
    scrollPane.viewport.viewPosition = Point(0, (section.component.y + anchor.offset).coerceIn(0, max))
  }

  private fun updateStickyHeader() {
    val top = scrollPane.viewport.viewPosition.y
    // The label covers the viewport's top, so it names the section whose rows are under it; unscrolled, it hides.
    val current = sectionViews.values.sortedWith(UnifiedPluginsPageViewUpdateStickyHeaderInlinedSortedByClosure()).lastOrNull { it.component.y < top + stickyHeader.height }
    // Hidden when there is no section or the view is unscrolled.
    stickyHeader.isVisible = current != null && top > 0
    stickyHeader.text = current?.fullTitle
  }

  /**
   * A section id plus the distance from that section's top to the viewport top.
   */
  private data class ViewportAnchor(val section: UnifiedPluginSectionId, val offset: Int)

  /** One section: a header that collapses and expands it, and its rows while expanded. */
  class SectionView internal constructor(
    private var section: UnifiedPluginsPageSection,
    private val rowFactory: (PluginItemState) -> JComponent,
    private val onRealizationChanged: () -> Unit,
  ) {
    /**
     * Selected means expanded; the toggle starts selected, so new sections show their rows.
     */
    private val toggle = UnifiedPluginsPageViewSectionViewSectionHeaderButtonToggleButtonClosure()
    private val titleLabel = JLabel()
    private val rows = JPanel()
    /**
     * Insertion order follows the section's items. The map is empty while the section is
     * collapsed, so no occurrences are reported then.
     */
    private val rowsByOccurrence = LinkedHashMap<PluginOccurrenceId, JComponent>()
    private var selected = emptySet<PluginOccurrenceId>()
    /**
     * Must stay declared after toggle and titleLabel, since building the header configures both.
     */
    private val header = sectionHeaderButton()

    val component: JComponent = object : JPanel(BorderLayout()) {
      // Keeps the section at its own height when the page is taller than its sections.
      override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
    }

    internal val id: UnifiedPluginSectionId
      get() = section.id

    internal var fullTitle: String = ""
      private set

    init {
      rows.layout = BoxLayout(rows, BoxLayout.Y_AXIS)
      component.add(header, BorderLayout.NORTH)
      component.add(rows, BorderLayout.CENTER)
      // Header width is still 0 here, so the title is first shown untrimmed.
      update(section)
    }

    private fun sectionHeaderButton(): JComponent {
      toggle.isSelected = true
      toggle.text = EXPANDED
      toggle.addActionListener { setExpanded(toggle.isSelected) }
      // Enter and title clicks click the toggle itself, so they flip its selection and run the
      // same listener as a direct click.
      val action = UnifiedPluginsPageViewSectionViewSectionHeaderButtonClosure1x2(toggle)
      val header = JPanel(BorderLayout())
      header.isFocusable = true
      header.add(toggle, BorderLayout.WEST)
      header.add(titleLabel, BorderLayout.CENTER)
      header.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "toggle")
      header.actionMap.put("toggle", action)
      titleLabel.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) = action.actionPerformed(ActionEvent(titleLabel, ActionEvent.ACTION_PERFORMED, "toggle"))
      })
      // A header resize re-fits the title to the new width.
      header.addComponentListener(object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) = updateTitlePresentation()
      })
      return header
    }

    private fun setExpanded(expanded: Boolean) {
      toggle.text = if (expanded) EXPANDED else COLLAPSED
      realizeRows(expanded)
      // Lets the page relayout and refresh its sticky header.
      onRealizationChanged()
    }

    /**
     * Rebuilds every row from the current items. When collapsed there are none. The selection is
     * reapplied because the row components are new.
     */
    private fun realizeRows(expanded: Boolean) {
      rows.removeAll()
      rowsByOccurrence.clear()
      if (expanded) {
        for (item in section.items) {
          val row = rowFactory(item)
          rowsByOccurrence[item.occurrenceId] = row
          rows.add(row)
        }
      }
      showSelection(selected)
      rows.revalidate()
    }

    internal fun update(section: UnifiedPluginsPageSection) {
      this.section = section
      // A section without items cannot be toggled; an expanded one is rebuilt from the new items.
      toggle.isEnabled = section.items.isNotEmpty()
      if (toggle.isSelected) realizeRows(true)
      updateTitlePresentation()
    }

    internal fun showSelection(selected: Set<PluginOccurrenceId>) {
      this.selected = selected
      for ((occurrence, row) in rowsByOccurrence) {
        // Rows are made opaque so that the background color actually paints.
        row.isOpaque = true
        row.background = UIManager.getColor(if (occurrence in selected) "List.selectionBackground" else "Panel.background")
      }
      rows.repaint()
    }

    internal fun displayedOccurrences(): List<PluginOccurrenceId> = rowsByOccurrence.keys.toList()

    private fun updateTitlePresentation() {
      val suffix = when (val status = section.status) {
        is PluginSectionStatus.Loading -> " — loading…"
        is PluginSectionStatus.Degraded -> " — " + status.error.message
        is PluginSectionStatus.Failed -> " — " + status.error.message
        PluginSectionStatus.Ready -> ""
      }
      fullTitle = "${section.title} (${section.items.size})$suffix"
      // The space left beside the toggle; before the first layout it is not positive, and the full
      // title is kept.
      val width = header.width - toggle.width
      titleLabel.text = if (width <= 0) fullTitle
      else fitTitle(fullTitle, width, UnifiedPluginsPageViewSectionViewUpdateTitlePresentationDisplayedTitleClosure(titleLabel.getFontMetrics(titleLabel.font)))
      titleLabel.toolTipText = fullTitle
    }

    /** Cuts characters off the end, adding "…", until the title fits. */
    private fun fitTitle(title: String, width: Int, measure: (String) -> Int): String {
      // Removes one character per pass, measuring each time. For example, "Abc (3)" too wide by
      // two characters ends as "Abc (…". When even "…" is too wide, the loop stops at end 0 and
      // returns "…".
      if (measure(title) <= width) return title
      var end = title.length
      while (end > 0 && measure(title.take(end) + "…") > width) end--
      return title.take(end) + "…"
    }

    private companion object {
      /**
       * Toggle glyphs for the expanded and collapsed states.
       */
      const val EXPANDED = "▾"
      const val COLLAPSED = "▸"
    }
  }
}
