/*
 * Measures a string's pixel width with the title label's font metrics, for fitting section titles.
 */
package com.intellij.ide.plugins.unified

import java.awt.FontMetrics

internal class UnifiedPluginsPageViewSectionViewUpdateTitlePresentationDisplayedTitleClosure(private val fontMetrics: FontMetrics) : (String) -> Int {
  override fun invoke(value: String): Int {
    return fontMetrics.stringWidth(value)
  }
}
