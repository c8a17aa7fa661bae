package org.jetbrains.diogen.analysis.freeze

import kotlin.jvm.JvmField
import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump.Trace

/**
 * Any of [cause], [edt], [raThreads], [blockedThreads], or [starvationGroups] may carry a thread from the
 * other categories; they are not exclusive.
 */
class FreezeAnalysisResult(
    @JvmField val cause: Trace?,
    @JvmField val edt: Trace?,
    @JvmField val raThreads: List<Trace>,
    @JvmField val blockedThreads: List<Trace> = emptyList(),
    /** Worker threads grouped by the monitors they were blocked on. */
    @JvmField val starvationGroups: List<StarvationGroup> = emptyList(),
    /** Non-RA write-blocking holders (e.g. `TransferredWriteActionEvent.blockingWait`). */
    @JvmField val waOriginators: List<Trace> = emptyList(),
    @JvmField val edtWaitKind: EdtWaitKind = EdtWaitKind.NONE,
    /** Coarser structural explanation for the freeze (`null` when none was found). */
    @JvmField val diagnosis: FreezeDiagnosis? = null,
) {
    /** One starvation bucket: a representative trace and the number of threads in it. */
    class StarvationGroup(
        @JvmField val representative: Trace,
        @JvmField val count: Int,
    )

    /**
     * Why the EDT is blocked.
     *
     *  - [NONE] — EDT is not waiting on a lock.
     *  - [IDLE] — EDT is inside `IdeEventQueue.getNextEvent`.
     *  - [READ_WRITE_LOCK] — EDT waits on the read/write lock.
     *  - [SWING_TEXT_LOCK] — EDT waits on a Swing text document lock.
     *  - [BLOCKING_COROUTINE] — EDT waits on a blocking coroutine.
     *  - [MONITOR_OWNED_BY_THREAD] — EDT is blocked entering a monitor held by another thread in the dump.
     *  - [AWT_THREADING] — EDT is stuck in AWT threading.
     *  - [SWING_LOCK] — other Swing lock not recognized as one of the cases above.
     */
    enum class EdtWaitKind {
        /**
         * Default for a result, so any analysis that does not classify the EDT wait reports NONE.
         */
        NONE,
        IDLE,
        READ_WRITE_LOCK,
        SWING_TEXT_LOCK,
        BLOCKING_COROUTINE,
        MONITOR_OWNED_BY_THREAD,
        AWT_THREADING,
        SWING_LOCK,
    }
}
