package org.jetbrains.diogen.analysis.oom

import java.nio.CharBuffer
import kotlin.math.roundToLong
import org.jetbrains.diogen.analysis.oom.OomRootPathFormat.PATH_INSTANCES_LENGTH
import org.jetbrains.diogen.analysis.oom.OomRootPathFormat.PATH_SIZE_LENGTH
import org.jetbrains.diogen.analysis.oom.OomRootPathFormat.formatPath
import org.jetbrains.diogen.analysis.oom.OomRootPathFormat.parseSize

/**
 * Parses the histogram section of an oom-report.
 *
 * Used when the report contains only the histogram, not the full instance graph.
 */
internal object OomHistogramParser {
  /**
   * Parses the histogram and returns it as a [HeapObject] whose root path lists the entries
   * in the order they appear in the report.
   *
   * Returns null if the report has a nominated classes section, no histogram entries, or no usable summary line.
   */
  fun parse(reportText: CharBuffer): HeapObject? {
    val entries = mutableListOf<HistogramEntry>()
    var totalSize: String? = null
    var totalInstances: String? = null
    var parsingEntries = false
    var hasNominatedClassesSection = false

    // A lambda returning false stops the scan, so a nominated classes section ends parsing at once
    // and the result is null.
    reportText.forEachLine { lineOriginal ->
      val line = lineOriginal.trim()
      when {
        "INSTANCES OF EACH NOMINATED CLASS" in line -> {
          hasNominatedClassesSection = true
          false
        }

        line == HISTOGRAM_HEADER -> {
          parsingEntries = true
          true
        }

        // Entries are read only directly after the header; the first line that is not an entry
        // ends the list and may itself be the summary line.
        parsingEntries -> {
          val entryMatch = entryRegex.matchEntire(line)
          when {
            entryMatch != null -> entryMatch.destructured.let { (index, instances, size, className) ->
              parseInstanceCount(instances)?.let { entries.add(HistogramEntry(index, it, size, className)) }
              true
            }

            else -> {
              parsingEntries = false
              val summaryMatch = summaryRegex.matchEntire(line)
              if (summaryMatch != null) {
                val (size, instances) = summaryMatch.destructured
                totalSize = size
                totalInstances = instances
              }
              true
            }
          }
        }

        else -> {
          // The summary line may also appear outside the entry list, and a later match overwrites
          // an earlier one.
          val summaryMatch = summaryRegex.matchEntire(line)
          if (summaryMatch != null) {
            val (size, instances) = summaryMatch.destructured
            totalSize = size
            totalInstances = instances
          }
          true
        }
      }
    }

    if (hasNominatedClassesSection || entries.isEmpty()) return null

    val totalSizeStr = totalSize ?: return null
    val totalInstancesStr = totalInstances ?: return null
    val totalInstancesLong = totalInstancesStr.toLongOrNull() ?: return null

    val reportReason = title(totalInstancesLong)

    // Padding to six characters aligns the size column; the padded string is also what parseSize
    // reads.
    val size = totalSizeStr.padStart(PATH_SIZE_LENGTH)
    val rootPath =
      buildList {
        add(formatPath(size, totalInstancesStr.padStart(PATH_INSTANCES_LENGTH), "", "ROOT: Histogram. Top 50 by instance count:"))
        entries.forEach {
          add(formatPath(it.size.padStart(PATH_SIZE_LENGTH), it.instanceCount.toString().padStart(PATH_INSTANCES_LENGTH), "", "${it.index}: ${it.className}"))
        }
      }
        .joinToString("\n")

    return HeapObject(
      sizeInBytes = parseSize(size),
      className = reportReason,
      description = reportReason,
      rootPath = rootPath,
    )
  }

  private data class HistogramEntry(
    val index: String,
    val instanceCount: Long,
    val size: String,
    val className: String,
  )

  private val entryRegex = Regex("""(\d+):\s+\[\s*([\d.]+[KMGT]?)/\s*([\d.]+[KMGT]B)]\s+(.+)""")

  private val summaryRegex = Regex("""Total\s+-\s+All:\s+\S+\s+([\d.]+[KMGT]B).*\(Total instances:\s+(\d+)\)""")

  private const val HISTOGRAM_HEADER = "Histogram. Top 50 by instance count:"

  /**
   * Titles chosen by [title] depending on the instance count.
   */
  private const val TOO_MANY_OBJECTS_TITLE = "Too many objects on heap"
  private const val AUXILIARY_GRAPH_TOO_LARGE_TITLE = "Auxiliary graph data exceeds limit"

  /**
   * Rough estimate of the fill ratio of the id mapping.
   */
  private const val ID_MAPPING_FILL_RATIO = 1.33

  /**
   * Picks the title by estimating the id mapping size (12 bytes per slot) from the instance count.
   */
  private fun title(instanceCount: Long): String {
    // The estimate is instances times 1.33, rounded down, times 12 bytes; for example 150,000,000
    // instances give 2,394,000,000 bytes, which is past Int.MAX_VALUE.
    val idMappingSize = (instanceCount * ID_MAPPING_FILL_RATIO).toLong() * 12L
    // Past Int.MAX_VALUE the count alone is taken as the cause; below it the auxiliary graph data
    // is blamed instead.
    return if (idMappingSize >= Int.MAX_VALUE) {
      TOO_MANY_OBJECTS_TITLE
    } else {
      AUXILIARY_GRAPH_TOO_LARGE_TITLE
    }
  }

  /**
   * Parses instance count strings like "1875K" or "1904" into a long.
   */
  private fun parseInstanceCount(value: String): Long? {
    val (number, multiplier) =
      when (value.lastOrNull()) {
        'K' -> value.dropLast(1) to 1_000L
        'M' -> value.dropLast(1) to 1_000_000L
        'G' -> value.dropLast(1) to 1_000_000_000L
        'T' -> value.dropLast(1) to 1_000_000_000_000L
        else -> value to 1L
      }
    // A fractional count is scaled and then rounded, so "1.5K" becomes 1500; text that is not a
    // number gives null.
    return number.toDoubleOrNull()?.let { (it * multiplier).roundToLong() }
  }
}
