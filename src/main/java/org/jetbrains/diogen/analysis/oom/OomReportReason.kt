/*
 * Report reason values, matched exactly against the text after "Report reason:".
 */
package org.jetbrains.diogen.analysis.oom

enum class OomReportReason(val reportValue: String) {
    OUT_OF_MEMORY("OutOfMemory"),
    FREQUENT_LOW_MEMORY("FrequentLowMemoryNotification"),
}
