/*
 * Reads a plain-text out-of-memory heap report and finds the largest object that is not excluded,
 * along with the root path that leads to it. analyzeLargestObject reads the header values, then
 * scans the nominated-class section, tracking which root block the best object came from. It falls
 * back to the class histogram when the scan finds nothing. getLargestObject keeps only actionable
 * outcomes. hotPath takes the stored root path text and walks it level by level to produce one
 * chain from the root down. forEachLine supplies the lines and consumes the buffer as it goes.
 */
package org.jetbrains.diogen.analysis.oom

import java.nio.CharBuffer
import org.jetbrains.diogen.analysis.oom.LargestObjectOutcome.*

object OomReportAnalyzer {

    // Captures four groups from a trimmed tree line that starts with bracketed text: a size with a
    // KB/MB/GB unit, an instance count, the tree-drawing prefix (after a single marker character),
    // and the object description.
    private val lineRegex = Regex("""\[.*]\s+([\d.]+[KMG]B)\s+(\d+)\s[*!\s]\s(\s*[+\-\\| ]*)(.+)""")
    private const val MAXIMUM_HEAP_SIZE_PREFIX = "Maximum heap size:"
    private const val COMMITTED_HEAP_SIZE_PREFIX = "Committed heap size:"
    private const val FREE_HEAP_SIZE_PREFIX = "Free heap size:"
    private const val REPORT_REASON_PREFIX = "Report reason:"

    /** Largest object meeting the size thresholds, or null when no actionable object is found. */
    fun getLargestObject(reportText: CharBuffer): HeapObject? =
        analyzeLargestObject(reportText).takeIf {
            // Any outcome other than these three, for example FOUND, keeps the object.
            when (it.outcome) {
                NOT_FOUND,
                HISTOGRAM_ONLY,
                LESS_THAN_THRESHOLD -> false
                else -> true
            }
        }?.largestObject

    /** Scans a heap-dump text report for the largest object, falling back to its class histogram. */
    fun analyzeLargestObject(reportText: CharBuffer): LargestObjectResult {
        // A read-only view shares the content but has its own position, so it still starts at the
        // beginning after forEachLine has consumed reportText; the histogram fallback needs that.
        val histogramReportText = reportText.asReadOnlyBuffer()

        var largestObject: HeapObject? = null
        // -1 means no object has been found yet. Because currentRootIndex also starts at -1, the
        // first Root line stores an empty path harmlessly.
        var largestObjectRootIndex = -1
        var largestObjectPath = listOf<String>()

        var currentRootIndex = -1
        var currentPath = mutableListOf<String>()

        var maximumHeapSizeBytes: Long? = null
        var committedHeapSizeBytes: Long? = null
        var freeHeapSizeBytes: Long? = null
        var gcRootSizeBytes: Long? = null
        var reportReason: OomReportReason? = null

        // parsing turns on at the nominated-class header and off at a "===" line. Header prefixes
        // are checked only while parsing is off.
        var parsing = false
        var skippingTailLines = false

        reportText.forEachLine {
            val line = it.trim()
            if (!parsing) {
                when {
                    line.startsWith(MAXIMUM_HEAP_SIZE_PREFIX) -> {
                        // Padding to PATH_SIZE_LENGTH puts the size in the same right-aligned width that
                        // parseSize receives for tree lines.
                        maximumHeapSizeBytes = OomRootPathFormat.parseSize(
                            line
                                .removePrefix(MAXIMUM_HEAP_SIZE_PREFIX)
                                .trim()
                                .padStart(OomRootPathFormat.PATH_SIZE_LENGTH)
                        )
                    }
                    line.startsWith(COMMITTED_HEAP_SIZE_PREFIX) -> {
                        committedHeapSizeBytes = OomRootPathFormat.parseSize(
                            line
                                .removePrefix(COMMITTED_HEAP_SIZE_PREFIX)
                                .trim()
                                .padStart(OomRootPathFormat.PATH_SIZE_LENGTH)
                        )
                    }
                    line.startsWith(FREE_HEAP_SIZE_PREFIX) -> {
                        freeHeapSizeBytes = OomRootPathFormat.parseSize(
                            line
                                .removePrefix(FREE_HEAP_SIZE_PREFIX)
                                .trim()
                                .padStart(OomRootPathFormat.PATH_SIZE_LENGTH)
                        )
                    }
                    line.startsWith(REPORT_REASON_PREFIX) -> {
                        val reportValue = line.removePrefix(REPORT_REASON_PREFIX).trim()
                        reportReason = OomReportReason.entries.find { it.reportValue == reportValue }
                    }
                    line.contains("INSTANCES OF EACH NOMINATED CLASS") -> parsing = true
                }
                return@forEachLine true
            }
            if (line.contains("===")) {
                parsing = false
                return@forEachLine true
            }
            if (line.startsWith("Root")) {
                skippingTailLines = false
                // When a new Root line begins, the block that just ended is saved if it holds the
                // current largest object. Otherwise its path is dropped.
                if (currentRootIndex == largestObjectRootIndex) {
                    largestObjectPath = currentPath
                }
                currentRootIndex++
                currentPath = mutableListOf()
                return@forEachLine true
            }
            // After a "[...removed " marker, every line is ignored until the next Root line.
            if (skippingTailLines) return@forEachLine true
            if (line.startsWith("[...removed ")) {
                skippingTailLines = true
                return@forEachLine true
            }

            // Lines that do not match are ignored and never become part of the stored path.
            val match = lineRegex.matchEntire(line) ?: return@forEachLine true

            val (sizeStr, instancesStr, structure, objectDescriptionRaw) = match.destructured
            // The path entry is added before the root and exclusion filters, so lineInRootPath
            // counts every matched line of the block.
            currentPath += OomRootPathFormat.formatPath(
                formattedSizeStr = sizeStr.padStart(OomRootPathFormat.PATH_SIZE_LENGTH),
                formattedInstancesStr = instancesStr.padStart(OomRootPathFormat.PATH_INSTANCES_LENGTH),
                structure = structure,
                objectDescriptionRaw = objectDescriptionRaw
            )

            val objectDescription = OomRootPath.parseEntry(objectDescriptionRaw, true)
            if (objectDescription.reference == "(root)") return@forEachLine true
            val objectDescriptionStr = objectDescription.fqnClassOrStaticFieldOrFun() ?: return@forEachLine true
            if (OomObjectFilters.isExcluded(objectDescriptionStr)) return@forEachLine true

            val size = OomRootPathFormat.parseSize(sizeStr.padStart(OomRootPathFormat.PATH_SIZE_LENGTH))
            // The comparison is strict, so when two objects are the same size the first one seen
            // is kept.
            if (largestObject != null && size <= largestObject!!.sizeInBytes) return@forEachLine true

            val className = objectDescription.className.orEmpty()
            // lineInRootPath records this line's index inside its root block. hotPath later uses
            // it to steer the descent toward this object.
            largestObject = HeapObject(
                sizeInBytes = size,
                className = className,
                description = if (objectDescription.isRoot || objectDescription.flag == null) {
                    objectDescriptionStr
                } else {
                    "$objectDescriptionStr ${objectDescription.flag}"
                },
                rootPath = "",
                lineInRootPath = currentPath.lastIndex
            )
            largestObjectRootIndex = currentRootIndex
            return@forEachLine true
        }

        // The last root block has no following Root line to trigger the save, so it is saved here.
        if (currentRootIndex == largestObjectRootIndex) largestObjectPath = currentPath
        val result = largestObject?.let {
            val updatedObject = it.copy(rootPath = largestObjectPath.joinToString("\n"))
            // The GC root size is parsed from the first path line that contains "ROOT:". When
            // there is none, it is treated as 0 in the comparison below.
            gcRootSizeBytes = largestObjectPath.firstOrNull { p -> p.contains("ROOT:") }
                ?.let { p -> OomRootPathFormat.parseSize(p) }
            // Only when both the object and its GC root fall below their thresholds is the result
            // LESS_THAN_THRESHOLD.
            if (updatedObject.sizeInBytes < OomObjectFilters.OBJECT_SIZE_THRESHOLD && (gcRootSizeBytes ?: 0L) < OomObjectFilters.GC_ROOT_SIZE_THRESHOLD) {
                return@let largestObjectResult(
                    maximumHeapSizeBytes = maximumHeapSizeBytes,
                    committedHeapSizeBytes = committedHeapSizeBytes,
                    freeHeapSizeBytes = freeHeapSizeBytes,
                    reportReason = reportReason,
                    gcRootSizeBytes = gcRootSizeBytes,
                    largestObject = updatedObject,
                    outcome = LESS_THAN_THRESHOLD
                )
            }
            // When the object passes its threshold the result is FOUND. Otherwise control reaches
            // this line only because the GC root size passed its threshold.
            val outcome = if (updatedObject.sizeInBytes >= OomObjectFilters.OBJECT_SIZE_THRESHOLD) FOUND else LESS_THAN_THRESHOLD_WITH_SIGNIFICANT_GC_ROOT
            largestObjectResult(
                maximumHeapSizeBytes = maximumHeapSizeBytes,
                committedHeapSizeBytes = committedHeapSizeBytes,
                freeHeapSizeBytes = freeHeapSizeBytes,
                reportReason = reportReason,
                gcRootSizeBytes = gcRootSizeBytes,
                largestObject = updatedObject,
                outcome = outcome,
            )
        }
        if (result != null) return result
        // The histogram is consulted only when the tree scan kept no object at all.
        // getLargestObject discards the result by its HISTOGRAM_ONLY outcome.
        val histogramResult = OomHistogramParser.parse(histogramReportText)
        if (histogramResult != null) {
            return largestObjectResult(
                maximumHeapSizeBytes = maximumHeapSizeBytes,
                committedHeapSizeBytes = committedHeapSizeBytes,
                freeHeapSizeBytes = freeHeapSizeBytes,
                reportReason = reportReason,
                gcRootSizeBytes = gcRootSizeBytes,
                largestObject = histogramResult,
                outcome = HISTOGRAM_ONLY
            )
        }
        // Even NOT_FOUND carries whatever header values were parsed.
        return largestObjectResult(
            maximumHeapSizeBytes = maximumHeapSizeBytes,
            committedHeapSizeBytes = committedHeapSizeBytes,
            freeHeapSizeBytes = freeHeapSizeBytes,
            reportReason = reportReason,
            gcRootSizeBytes = gcRootSizeBytes,
            largestObject = null,
            outcome = NOT_FOUND
        )
    }

    private fun largestObjectResult(
        maximumHeapSizeBytes: Long?,
        committedHeapSizeBytes: Long?,
        freeHeapSizeBytes: Long?,
        reportReason: OomReportReason?,
        gcRootSizeBytes: Long?,
        largestObject: HeapObject?,
        outcome: LargestObjectOutcome,
    ) = LargestObjectResult(
        largestObject = largestObject,
        outcome = outcome,
        maximumHeapSizeBytes = maximumHeapSizeBytes,
        committedHeapSizeBytes = committedHeapSizeBytes,
        freeHeapSizeBytes = freeHeapSizeBytes,
        reportReason = reportReason,
        gcRootSizeBytes = gcRootSizeBytes,
    )

    /** The downward hot chain from a root to [largestObject]'s tracked line. */
    fun hotPath(largestObject: HeapObject): List<String> =
        hotPath(
            report = largestObject.rootPath,
            requiredObjectLine = largestObject.lineInRootPath
        )

    /** The downward hot chain (root to leaf) of largest-size children per level. */
    private fun hotPath(report: String, requiredObjectLine: Int?): List<String> {
        val hotPath = mutableListOf<String>()
        val reportLines = report.lines()
        // A missing or out-of-range index means the descent simply follows the largest child at
        // every level.
        val validatedObjectLine = requiredObjectLine?.takeIf { it in reportLines.indices }
        processHotPathLevel(
            reportLines = reportLines,
            hotPath = hotPath,
            initialLevel = 0,
            initialStartLine = 0,
            initialEndLine = reportLines.size,
            initialRequiredObjectLine = validatedObjectLine,
        )
        return hotPath
    }

    private fun processHotPathLevel(
        reportLines: List<String>,
        hotPath: MutableList<String>,
        initialLevel: Int,
        initialStartLine: Int,
        initialEndLine: Int,
        initialRequiredObjectLine: Int?,
    ) {
        var level = initialLevel
        var startLine = initialStartLine
        var endLine = initialEndLine
        var requiredObjectLine = initialRequiredObjectLine

        while (true) {
            // The first 18 characters of a line are kept as the column prefix. Tree markers sit
            // two characters further right per level, for example at 18 on level 0 and 22 on level
            // 2.
            val contentOffset = 18 + level * 2
            var hotSegmentSize = 0L
            var hotSegmentStart = -1
            var hotSegmentEnd = endLine
            var targetLine = requiredObjectLine
            var targetSegmentStart = -1
            var targetSegmentEnd = endLine

            // A child line at this level starts with "+-", or with "\-" for the last child, which
            // ends the scan. Other lines seen before the first child are emitted with their
            // indentation removed.
            for (currentLine in startLine until endLine) {
                val line = reportLines[currentLine]
                if (line.length <= contentOffset) continue

                val first = line[contentOffset]
                when {
                    first == '+' || first == '\\' -> {
                        if (line.getOrNull(contentOffset + 1) != '-') continue

                        // The target segment is the last child that starts at or before the target
                        // line. It ends at the first child that starts after the target.
                        if (targetLine != null) {
                            if (currentLine <= targetLine) {
                                targetSegmentStart = currentLine
                            } else if (targetSegmentEnd == endLine) {
                                targetSegmentEnd = currentLine
                            }
                        }

                        val size = OomRootPathFormat.parseSize(line)
                        if (size > hotSegmentSize) {
                            hotSegmentSize = size
                            hotSegmentStart = currentLine
                            hotSegmentEnd = endLine
                        } else if (hotSegmentEnd == endLine) {
                            hotSegmentEnd = currentLine
                        }

                        if (first == '\\') break
                    }
                    hotSegmentStart < 0 -> {
                        hotPath.add(line.take(18) + line.drop(contentOffset))
                        // If the target line turns up as a plain line, it has been reached, and
                        // from there the descent goes by size alone.
                        if (targetLine != null && currentLine == targetLine) {
                            targetLine = null
                        }
                    }
                }
            }

            // A target segment overrides the size choice. If no child precedes the target, the
            // target is dropped.
            if (targetLine != null) {
                if (targetSegmentStart >= 0) {
                    hotSegmentStart = targetSegmentStart
                    hotSegmentEnd = targetSegmentEnd
                } else {
                    targetLine = null
                }
            }

            // No child at this level means a leaf has been reached.
            if (hotSegmentStart < 0) return

            val hotLine = reportLines[hotSegmentStart]
            // Both the indentation and the "+-" or "\-" marker are removed, keeping the
            // 18-character column prefix.
            hotPath.add(hotLine.take(18) + hotLine.drop(contentOffset + 2))

            if (targetLine != null && hotSegmentStart == targetLine) {
                targetLine = null
            }

            // The next level searches only within the chosen child's range, starting just below
            // the child's own line.
            level++
            startLine = hotSegmentStart + 1
            endLine = hotSegmentEnd
            requiredObjectLine = targetLine
        }
    }
}

/**
 * Splits the buffer on '\n' and drops every '\r', so CRLF input yields the same lines. Empty lines
 * between newlines are still passed on, and a false return from action stops the reading.
 */
fun CharBuffer.forEachLine(action: (String) -> Boolean) {
    val line = StringBuilder()

    while (hasRemaining()) {
        when (val c = get()) {
            '\n' -> {
                if (!action(line.toString())) return
                line.clear()
            }
            '\r' -> Unit
            else -> line.append(c)
        }
    }

    // Trailing text without a final newline is passed on unless it is empty.
    if (line.isNotEmpty() && !action(line.toString())) return
}
