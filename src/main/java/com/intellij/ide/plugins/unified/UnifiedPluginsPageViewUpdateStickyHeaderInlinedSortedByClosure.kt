/*
 * Orders section views top first by component y, so the sticky header takes the last one above the
 * top.
 */
package com.intellij.ide.plugins.unified

class UnifiedPluginsPageViewUpdateStickyHeaderInlinedSortedByClosure : Comparator<UnifiedPluginsPageView.SectionView> {
  override fun compare(a: UnifiedPluginsPageView.SectionView, b: UnifiedPluginsPageView.SectionView): Int = compareValues(a.component.y, b.component.y)
}
