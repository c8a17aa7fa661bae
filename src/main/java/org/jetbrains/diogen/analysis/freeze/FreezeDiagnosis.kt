package org.jetbrains.diogen.analysis.freeze

import kotlin.jvm.JvmField
import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump.Trace

/**
 * Structured explanation for why a freeze happened.
 */
class FreezeDiagnosis(
    @JvmField val kind: Kind,
    /** Trace the diagnosis is about — the EDT. */
    @JvmField val edt: Trace,
    /** Thread that owns the blockage the EDT is waiting on. */
    @JvmField val owner: Trace? = null,
    /** Immediate trace the EDT is blocked on. */
    @JvmField val blocker: Trace? = null,
) {
    /**
     * Kinds are grouped as EDT-side state, blocking kind and root cause; GENERAL_LOCK_HOLDER is
     * the fallback and relies on owner being set.
     */
    enum class Kind {
        // ---- EDT-side ----
        /** EDT is busy executing work. */
        BUSY_EDT,

        /** EDT is idle. */
        IDLE_EDT,

        // ---- blocking-kind ----
        /** A read action runs for a long time. */
        LONG_READ_ACTION,

        /** A read action is blocked on file I/O. */
        READ_ACTION_BLOCKED_ON_FILE_IO,

        /** A read action is blocked on network I/O. */
        READ_ACTION_BLOCKED_ON_NETWORK,

        /** A read action is blocked on an external process. */
        READ_ACTION_BLOCKED_ON_EXTERNAL_PROCESS,

        /** The read lock owner is itself blocked. */
        READ_LOCK_OWNER_BLOCKED,

        /** Threads holding read locks wait on each other. */
        READ_LOCK_DEADLOCK,

        /** AWT lock deadlock. */
        AWT_DEADLOCK,

        // ---- root-cause kind ----
        /** A read action is requested from painting code. */
        READ_ACTION_FROM_PAINT,

        /** EDT waits for a service instance to be created. */
        EDT_AWAIT_SERVICE_INSTANCE,

        /** EDT waits for a state service. */
        EDT_AWAIT_STATE_SERVICE,

        /** EDT is blocked inside a blocking coroutine call. */
        EDT_RUN_BLOCKING,

        /** EDT waits on an external process. */
        EDT_EXTERNAL_PROCESS_CALL,

        /** EDT waits on network I/O. */
        EDT_NETWORK_CALL,

        /** EDT waits on file I/O. */
        EDT_FILE_IO_CALL,

        /** Fallback: the blockage is held by a general lock holder, pointed at by [owner]. */
        GENERAL_LOCK_HOLDER,
    }

    /**
     * Prints only the kind; the edt, owner and blocker traces are left out, so two diagnoses with
     * equal kinds print the same.
     */
    override fun toString(): String {
        return "FreezeDiagnosis(kind=$kind)"
    }
}
