package org.jetbrains.diogen.analysis.freeze

import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump.Line

/**
 * Freeze-specific thread dump analysis helpers.
 */

private const val WA_TRANSFER_EVENT_MARKER = "InternalThreading\$TransferredWriteActionEvent"
/**
 * Checked as a more specific form of the transfer-event marker; a frame matching this also
 * contains WA_TRANSFER_EVENT_MARKER.
 */
private const val WA_BLOCKING_WAIT_MARKER = "InternalThreading\$TransferredWriteActionEvent.blockingWait"
private const val EDT_IDLE_FRAME = "com.intellij.ide.IdeEventQueue.getNextEvent"
/**
 * Matched as a substring, so the leading comma and space are part of the pattern.
 */
const val RUNNING_COROUTINE_MARKER = ", state: RUNNING"

/**
 * Returns the first relevant frame after an entry frame. When several entry frames are present,
 * the last one followed by a relevant frame wins.
 */
inline fun findReadActionInitiator(
    frames: List<Pair<String, Line>>,
    isEntry: (String) -> Boolean,
    isRelevant: (String) -> Boolean,
): Pair<String, Line>? {
    // Not returned on first match; a later entry frame that is followed by a relevant frame
    // overwrites this, so the last such entry wins.
    var initiator: Pair<String, Line>? = null
    for (i in frames.indices) {
        if (isEntry(frames[i].first)) {
            for (j in i + 1 until frames.size) {
                if (isRelevant(frames[j].first)) {
                    initiator = frames[j]
                    // Only the nearest relevant frame after this entry counts; the outer loop
                    // still goes on to later entries.
                    break
                }
            }
        }
    }
    return initiator
}

/** Returns the nearest relevant frame above the first entry frame. */
inline fun findReadActionLambda(
    frames: List<Pair<String, Line>>,
    isEntry: (String) -> Boolean,
    isRelevant: (String) -> Boolean,
): Pair<String, Line>? {
    // When no frame matches, entryIndex is -1 and start is -2, so the loop below runs zero times
    // and null is returned.
    val entryIndex = frames.indexOfFirst { (key, _) -> isEntry(key) }
    val start = entryIndex - 1
    // Walks toward index 0, so the relevant frame closest above the entry is the one returned.
    for (i in start downTo 0) {
        val key = frames[i].first
        if (isRelevant(key)) {
            return frames[i]
        }
    }
    return null
}
