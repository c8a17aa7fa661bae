/*
 * Forwards a section's expand or collapse to the page's relayout and sticky-header refresh.
 */
package com.intellij.ide.plugins.unified

internal class UnifiedPluginsPageViewRenderSectionViewClosure1x2(private val view: UnifiedPluginsPageView) : () -> Unit {
  override fun invoke() {
    view.onSectionRealizationChanged()
  }
}
