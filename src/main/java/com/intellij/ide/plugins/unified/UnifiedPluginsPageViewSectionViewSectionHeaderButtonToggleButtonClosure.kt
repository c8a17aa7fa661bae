/*
 * Toggle button for a section header that supplies its own accessible context, created on the
 * first request and reused afterwards. While enabled, that context reports the toggle-button role.
 * It reports the expanded state when the button is selected and the collapsed state otherwise.
 * SectionView disables the button whenever its section has no items.
 */
package com.intellij.ide.plugins.unified

import javax.accessibility.AccessibleContext
import javax.accessibility.AccessibleRole
import javax.accessibility.AccessibleState
import javax.accessibility.AccessibleStateSet
import javax.swing.JToggleButton

class UnifiedPluginsPageViewSectionViewSectionHeaderButtonToggleButtonClosure : JToggleButton() {
  override fun getAccessibleContext(): AccessibleContext {
    if (accessibleContext == null) {
      accessibleContext = AccessibleSectionToggleButton()
    }
    return accessibleContext
  }

  // A disabled header is announced as a plain panel without expanded/collapsed state.
  private inner class AccessibleSectionToggleButton : AccessibleJToggleButton() {
    override fun getAccessibleRole(): AccessibleRole {
      if (!isEnabled()) {
        return AccessibleRole.PANEL
      }
      return AccessibleRole.TOGGLE_BUTTON
    }

    override fun getAccessibleStateSet(): AccessibleStateSet {
      val states = super.getAccessibleStateSet()
      if (isEnabled()) {
        // The expanded or collapsed state is added on top of the states the base toggle button
        // already reports.
        states.add(if (isSelected()) AccessibleState.EXPANDED else AccessibleState.COLLAPSED)
      }
      return states
    }
  }
}
