/*
 * Fixes the column widths of a path line and converts its size field to bytes.
 */
package org.jetbrains.diogen.analysis.oom

object OomRootPathFormat {
    const val PATH_SIZE_VALUE_LENGTH = 4;
    const val PATH_SIZE_UNITS_LENGTH = 2;
    const val PATH_SIZE_LENGTH = PATH_SIZE_VALUE_LENGTH + PATH_SIZE_UNITS_LENGTH

    /**
     * The line needs at least six characters. "12.5KB" gives 12.5 × 1000 = 12500, and a value that
     * is not a number gives 0.
     */
    fun parseSize(line: String): Long {
        // Columns 4 and 5 hold the unit; without a known unit the number is in bytes.
        val sizePrefix:Long = when (line.substring(PATH_SIZE_VALUE_LENGTH, PATH_SIZE_VALUE_LENGTH + PATH_SIZE_UNITS_LENGTH)) {
            "KB" -> 1_000
            "MB" -> 1_000_000
            "GB" -> 1_000_000_000
            "TB" -> 1_000_000_000_000
            else -> 1
        }
        return ((line.take(PATH_SIZE_VALUE_LENGTH).trimStart().toDoubleOrNull() ?: 0.0) * sizePrefix).toLong()
    }

    const val PATH_INSTANCES_LENGTH = 10;
    /**
     * The tree starts at column 6 + 1 + 10 + 1 = 18, after the two fields with one space after
     * each, as formatPath joins them.
     */
    const val PATH_TREE_OFFSET = PATH_SIZE_LENGTH + 1 + PATH_INSTANCES_LENGTH + 1;

    const val PATH_LEVEL_INDENT = 2;
    fun formatPath(formattedSizeStr: String, formattedInstancesStr: String, structure: String, objectDescriptionRaw: String) =
        "$formattedSizeStr $formattedInstancesStr $structure$objectDescriptionRaw"
}
