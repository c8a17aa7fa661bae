/*
 * Builds out-of-memory report text and checks OomReportAnalyzer's outcome, heap size, largest
 * object and hot path. The report's nominated-class tree varies only in the size of the Index row,
 * and a histogram-only report checks the fallback outcome.
 */
package org.jetbrains.diogen

import org.jetbrains.diogen.analysis.oom.LargestObjectOutcome
import org.jetbrains.diogen.analysis.oom.OomReportAnalyzer
import java.nio.CharBuffer
import kotlin.test.Test
import kotlin.test.assertEquals

class OomReportTest {
    /**
     * Only the Index row's size varies; ${'$'} puts a literal $ into the raw string.
     */
    private fun report(indexSize: String) = """
        Report reason: OutOfMemory
        Maximum heap size: 2.0GB
        ======== INSTANCES OF EACH NOMINATED CLASS ========
        Root 1:
        [1]  1.5GB  10 * ROOT: Java Frame: java.lang.Thread.run
        [2]  1.4GB   1   +-cache: java.util.HashMap
        [3]  1.2GB   1   | \-table: java.util.HashMap${'$'}Node[]
        [4]  $indexSize   2   \-index: com.example.Index
        [5]  100MB   1     \-data: com.example.Blob
        ==================
    """.trimIndent()

    @Test
    fun `largest non-excluded object over the threshold is found with its hot path`() {
        val result = OomReportAnalyzer.analyzeLargestObject(CharBuffer.wrap(report("900MB")))
        assertEquals(LargestObjectOutcome.FOUND, result.outcome)
        // Sizes are read in decimal units, so "2.0GB" gives 2_000_000_000 bytes.
        assertEquals(2_000_000_000L, result.maximumHeapSizeBytes)
        val largest = result.largestObject!!
        // The ROOT and the two HashMap rows are larger, yet com.example.Index is the object
        // reported.
        assertEquals("com.example.Index", largest.description)
        // The hot path keeps the root, the chosen object and its child, drops the HashMap rows and
        // the tree glyphs, and right-aligns the size and count columns.
        assertEquals(listOf(
            " 1.5GB         10 ROOT: Java Frame: java.lang.Thread.run",
            " 900MB          2 index: com.example.Index",
            " 100MB          1 data: com.example.Blob",
        ), OomReportAnalyzer.hotPath(largest))
    }

    @Test
    fun `smaller object is reported below the threshold`() {
        // The Index row shrinks to 300MB and the root to 900MB, which gives LESS_THAN_THRESHOLD,
        // and getLargestObject then returns null.
        val result = OomReportAnalyzer.analyzeLargestObject(CharBuffer.wrap(report("300MB").replace("1.5GB", "900MB")))
        assertEquals(LargestObjectOutcome.LESS_THAN_THRESHOLD, result.outcome)
        assertEquals(null, OomReportAnalyzer.getLargestObject(CharBuffer.wrap(report("300MB").replace("1.5GB", "900MB"))))
    }

    @Test
    fun `histogram-only report falls back to the histogram`() {
        val result = OomReportAnalyzer.analyzeLargestObject(CharBuffer.wrap("""
            Histogram. Top 50 by instance count:
                1: [  1875K/   45MB] java.lang.String
                2: [   900K/   30MB] byte[]
            Total - All: 2775K 75MB (Total instances: 150000000)
        """.trimIndent()))
        // A report with only a histogram gives HISTOGRAM_ONLY, with a fixed description in place
        // of a class name.
        assertEquals(LargestObjectOutcome.HISTOGRAM_ONLY, result.outcome)
        assertEquals("Too many objects on heap", result.largestObject!!.description)
    }
}
