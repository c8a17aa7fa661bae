/*
 * Orders section views top first by their component's y, so the viewport-anchor lookup can scan
 * them in order.
 */
package com.intellij.ide.plugins.unified

class UnifiedPluginsPageViewCaptureViewportAnchorInlinedSortedByClosure : Comparator<UnifiedPluginsPageView.SectionView> {
  override fun compare(a: UnifiedPluginsPageView.SectionView, b: UnifiedPluginsPageView.SectionView): Int = compareValues(a.component.y, b.component.y)
}
