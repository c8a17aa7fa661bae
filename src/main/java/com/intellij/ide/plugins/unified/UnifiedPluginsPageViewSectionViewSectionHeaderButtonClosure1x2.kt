/*
 * Key and mouse action for a section header; it clicks the toggle, so the toggle's own listeners
 * handle the expand or collapse.
 */
package com.intellij.ide.plugins.unified

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

class UnifiedPluginsPageViewSectionViewSectionHeaderButtonClosure1x2(private val toggleButton: UnifiedPluginsPageViewSectionViewSectionHeaderButtonToggleButtonClosure) : AbstractAction() {
  override fun actionPerformed(event: ActionEvent) {
    toggleButton.doClick()
  }
}
