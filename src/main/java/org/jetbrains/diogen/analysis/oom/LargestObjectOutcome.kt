package org.jetbrains.diogen.analysis.oom

/**
 * Says how far the search for a largest object got; only FOUND guarantees a result the threshold
 * accepts, while the other values describe partial or empty results.
 */
public enum class LargestObjectOutcome {
  /**
   * The graph was parsed and a largest object was found.
   */
  FOUND,

  /**
   * The report was parsed but no objects were found in the graph.
   */
  NOT_FOUND,

  /**
   * The oom-report contains only the histogram, not the instance graph.
   * An attempt was made to extract what information is available from the histogram
   */
  HISTOGRAM_ONLY,

  /**
   * The graph was parsed but the largest object is smaller than
   * [org.jetbrains.diogen.analysis.oom.config.LargestObjectConfig.largeEnough].
   */
  LESS_THAN_THRESHOLD,

  /**
   * The graph was parsed but the largest object is smaller than
   * [org.jetbrains.diogen.analysis.oom.config.LargestObjectConfig.largeEnough], though information about GC root is reported.
   */
  LESS_THAN_THRESHOLD_WITH_SIGNIFICANT_GC_ROOT,
}
