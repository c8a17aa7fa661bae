package com.intellij.ide.plugins.unified

import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI

class UnifiedPluginsPageViewScrollPaneClosure(view: JBPanelWithEmptyText) : JBScrollPane(view) {
  override fun doLayout() {
    super.doLayout()

    // Shift the vertical scroll bar down by a fixed top inset, never more than its height.
    val scrollBar = verticalScrollBar
    // At 2x scaling the inset is 80 pixels; a 50-pixel bar is shifted by 50 and left with zero
    // height.
    val topInset = JBUI.scale(40).coerceAtMost(scrollBar.height)
    // Runs after the default layout, so the adjustment is reapplied on every layout pass.
    scrollBar.setBounds(scrollBar.x, scrollBar.y + topInset, scrollBar.width, scrollBar.height - topInset)
  }
}
