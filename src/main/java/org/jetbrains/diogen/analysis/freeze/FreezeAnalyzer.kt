/*
 * Explains a UI freeze from a parsed thread dump. It finds the EDT and classifies what it waits
 * on, then gathers read-action holders, write-action originators and starvation groups among the
 * non-coroutine threads. A fixed order of checks then picks a cause thread and a FreezeDiagnosis
 * kind. Frames are handled as (key, line) pairs whose keys are tested against FreezeFrameFilters
 * lists. Lock ownership comes either from the jstack "owned by" state detail or from matching "-
 * waiting to lock" against "- locked" lines. The public selectors use the same frame searches and
 * return the callable text before '('.
 */
package org.jetbrains.diogen.analysis.freeze

import org.jetbrains.diogen.analysis.freeze.FreezeAnalysisResult.EdtWaitKind
import org.jetbrains.diogen.analysis.freeze.FreezeAnalysisResult.StarvationGroup
import org.jetbrains.diogen.analysis.freeze.FreezeDiagnosis.Kind
import org.jetbrains.diogen.analysis.freeze.FreezeFrameFilters as Filters
import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump.Line
import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump.Trace
import org.jetbrains.diogen.analysis.util.stripModulePrefix
import org.jetbrains.diogen.analysis.util.substringBetween

/**
 * Freeze-specific thread dump analysis helpers.
 */

private const val WA_TRANSFER_EVENT_MARKER = "InternalThreading\$TransferredWriteActionEvent"
private const val WA_BLOCKING_WAIT_MARKER = "InternalThreading\$TransferredWriteActionEvent.blockingWait"
private const val EDT_IDLE_FRAME = "com.intellij.ide.IdeEventQueue.getNextEvent"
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
    // Frames are ordered top of stack first, so a larger index means an outer caller. Each entry
    // frame overwrites the previous result, which is why the outermost entry that has a relevant
    // frame below it wins. Example: with entries at 1 and 5 and relevant frames at 3 and 7, the
    // result is frame 7.
    var initiator: Pair<String, Line>? = null
    for (i in frames.indices) {
        if (isEntry(frames[i].first)) {
            for (j in i + 1 until frames.size) {
                if (isRelevant(frames[j].first)) {
                    initiator = frames[j]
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
    // With no entry frame, indexOfFirst gives -1 and start is -2. With the entry at index 0, start
    // is -1. In both cases the downTo loop never runs and null is returned.
    val entryIndex = frames.indexOfFirst { (key, _) -> isEntry(key) }
    val start = entryIndex - 1
    for (i in start downTo 0) {
        val key = frames[i].first
        if (isRelevant(key)) {
            return frames[i]
        }
    }
    return null
}

/**
 * Finds the EDT of a thread dump, why it waits, the threads involved and the diagnosis; the
 * selectors name a thread by a raw callable, which their callers format.
 */
object FreezeAnalyzer {
    /**
     * Prefixes of JDK blocking primitives; waitingFrame skips them to reach the first frame that
     * actually asked to wait. Matching is by prefix, so the last entry covers the whole
     * java.util.concurrent package.
     */
    private val JDK_WAIT_PREFIXES = listOf(
        "java.lang.Object.wait",
        "java.lang.Thread.sleep",
        "jdk.internal.misc.Unsafe.park",
        "sun.misc.Unsafe.park",
        "java.util.concurrent.",
    )
    private val AWT_THREADING_PREFIXES = listOf("sun.awt.", "sun.lwawt.")
    private val WAITING_STATES = setOf("BLOCKED", "WAITING", "TIMED_WAITING")
    private val READ_ACTION_ENTRIES =
        Filters.READ_ACTION_ENTRY_FRAMES + Filters.READ_ACTION_DELEGATE_FRAMES + Filters.SMART_MODE_READ_ACTION_ENTRY_FRAMES
    /**
     * Upper bound on the monitor-owner walk in the MONITOR_OWNED_BY_THREAD branch, so a long or
     * odd chain cannot run unbounded.
     */
    private const val MAX_LOCK_CHAIN = 16

    fun analyzeFreeze(threadDump: ParsedThreadDump): FreezeAnalysisResult {
        val threads = threadDump.threads
        // Without an EDT there is nothing to explain: the result has no cause, no wait kind and no
        // diagnosis.
        val edt = threads.firstOrNull { it.isEDT() }
            ?: return FreezeAnalysisResult(cause = null, edt = null, raThreads = emptyList())
        val waitKind = edtWaitKind(edt, threads)
        // The EDT is excluded by identity, and every coroutine trace is dropped from the pools
        // used for holders and starvation groups.
        val others = threads.filter { it !== edt && !it.isCoroutine() }
        val rwLock = waitKind == EdtWaitKind.READ_WRITE_LOCK
        // sortedBy puts false before true, so RUNNABLE holders come first. Threads with no parsed
        // state count as not RUNNABLE. The stable sort keeps dump order within each group.
        val raThreads = if (rwLock) others.filter(::isRaHolder).sortedBy { it.javaThreadState()?.state != "RUNNABLE" } else emptyList()
        val waOriginators = if (rwLock) {
            others.filter { t -> frames(t).any { (k, _) -> k.contains(WA_TRANSFER_EVENT_MARKER) && k.contains(WA_BLOCKING_WAIT_MARKER) } }
        } else emptyList()
        val starvationGroups = starvationGroups(others)

        // Local factory that closes over edt and the shared lists, so each branch supplies only
        // cause, kind, owner, blocker and blocked threads. A null kind yields no diagnosis.
        fun result(cause: Trace?, kind: Kind?, owner: Trace? = null, blocker: Trace? = null, blocked: List<Trace> = emptyList()) =
            FreezeAnalysisResult(
                cause, edt, raThreads, blocked, starvationGroups, waOriginators, waitKind,
                kind?.let { FreezeDiagnosis(it, edt, owner, blocker) },
            )

        val edtFrames = frames(edt)
        // The checks below run in priority order and the first match returns.
        if (waitKind == EdtWaitKind.IDLE) return result(null, Kind.IDLE_EDT)
        if (rwLock) {
            // A write holder must show a write-lock holder frame without itself waiting on the
            // read/write lock near its top.
            val writeHolder = candidates(threads, edt).firstOrNull { t ->
                frames(t).any { Filters.isWriteLockHolderFrame(it.first) } && !isWaitingOnRwLock(t)
            }
            // Painting takes precedence over the holder analysis. The owner falls back from the
            // write holder to the first write-action originator, then to the first read-action
            // holder.
            if (edtFrames.hasAny(Filters.PAINT_DISPATCH_FRAMES)) {
                return result(edt, Kind.READ_ACTION_FROM_PAINT, owner = writeHolder ?: waOriginators.firstOrNull() ?: raThreads.firstOrNull())
            }
            val owner = raThreads.firstOrNull()
            if (owner != null) {
                // If the blocker is the EDT itself, the read-action holder and the EDT wait on
                // each other, hence AWT_DEADLOCK.
                val blocker = lockOwner(owner, threads)
                val ownerFrames = frames(owner)
                return when {
                    blocker === edt -> result(owner, Kind.AWT_DEADLOCK, owner, edt)
                    blocker != null -> {
                        val kind = when {
                            frames(blocker).hasAny(Filters.EXTERNAL_PROCESS_CALL_FRAMES) -> Kind.READ_ACTION_BLOCKED_ON_EXTERNAL_PROCESS
                            isWaitingOnRwLock(blocker) -> Kind.READ_LOCK_DEADLOCK
                            else -> Kind.READ_LOCK_OWNER_BLOCKED
                        }
                        // The blocker becomes the cause, and the read-action holder is reported as
                        // the thread it blocks.
                        result(blocker, kind, owner, blocker, listOf(owner))
                    }
                    // With no blocker, the holder's own frames decide the kind, in the order
                    // external process, network, file I/O, else a long read action.
                    ownerFrames.hasAny(Filters.EXTERNAL_PROCESS_CALL_FRAMES) -> result(owner, Kind.READ_ACTION_BLOCKED_ON_EXTERNAL_PROCESS, owner)
                    ownerFrames.hasAny(Filters.NETWORK_CALL_FRAMES) -> result(owner, Kind.READ_ACTION_BLOCKED_ON_NETWORK, owner)
                    ownerFrames.hasAny(Filters.FILE_IO_CALL_FRAMES) -> result(owner, Kind.READ_ACTION_BLOCKED_ON_FILE_IO, owner)
                    else -> result(owner, Kind.LONG_READ_ACTION, owner)
                }
            }
            // With no read-action holders, a write-action originator is preferred over the write
            // holder. Without either, the EDT is the cause and no diagnosis kind is set.
            val holder = waOriginators.firstOrNull() ?: writeHolder
            return if (holder != null) result(holder, Kind.GENERAL_LOCK_HOLDER, holder) else result(edt, null)
        }
        // If no document holder is found, control falls through to the later checks.
        if (waitKind == EdtWaitKind.SWING_TEXT_LOCK) {
            val documentHolder = others.firstOrNull { frames(it).hasAny(Filters.SWING_DOCUMENT_LOCK_HOLDER_FRAMES) }
            if (documentHolder != null) {
                // A document holder that is itself waiting on the read/write lock closes a cycle
                // with the EDT.
                val kind = if (isWaitingOnRwLock(documentHolder)) Kind.AWT_DEADLOCK else Kind.GENERAL_LOCK_HOLDER
                return result(documentHolder, kind, documentHolder)
            }
        }
        if (edtFrames.hasAny(Filters.EDT_SERVICE_INSTANTIATION_WAIT_FRAMES)) {
            val initializer = candidates(threads, edt).firstOrNull { t ->
                frames(t).any { it.first.contains(Filters.SERVICE_INSTANTIATION_FRAME) }
            }
            // The blocker is the initializer's monitor owner, else the actual cause at the end of
            // its blocking coroutine chain.
            val blocker = initializer?.let { lockOwner(it, threads) ?: followBlockingCoroutineChain(it, threads)?.actualCause }
            // The cause falls back from blocker to initializer to the EDT. The initializer is
            // listed as blocked only when a blocker was found.
            return result(blocker ?: initializer ?: edt, Kind.EDT_AWAIT_SERVICE_INSTANCE, initializer, blocker, listOfNotNull(initializer.takeIf { blocker != null }))
        }
        if (edtFrames.hasAny(Filters.COMPONENT_STATE_LOAD_FRAMES) && selectServiceLookupInitiator(edt) != null) {
            return result(edt, Kind.EDT_AWAIT_STATE_SERVICE)
        }
        if (waitKind == EdtWaitKind.BLOCKING_COROUTINE) {
            // blockedChain element 1 becomes the blocker, and the chain without its first element
            // becomes the blocked list. With no chain, the EDT is the cause.
            val chain = followBlockingCoroutineChain(edt, threads)
            return result(
                chain?.actualCause ?: edt, Kind.EDT_RUN_BLOCKING, chain?.actualCause,
                chain?.blockedChain?.getOrNull(1), chain?.blockedChain?.drop(1).orEmpty(),
            )
        }
        if (waitKind == EdtWaitKind.MONITOR_OWNED_BY_THREAD) {
            // Follows the monitor owners from the EDT until the chain ends, loops or grows too long.
            val chain = ArrayList<Trace>()
            var next = lockOwner(edt, threads)
            // The loop stops on a missing owner, a return to the EDT, an already visited thread,
            // or 16 entries. lockOwner never returns its own argument, and this wait kind requires
            // an owner for the EDT, so the chain is never empty. Example: EDT→A→B→A gives chain
            // [A, B], cause B, blocker A, blocked [A].
            while (next != null && next !== edt && chain.none { it === next } && chain.size < MAX_LOCK_CHAIN) {
                chain += next
                next = lockOwner(next, threads)
            }
            return result(chain.last(), Kind.GENERAL_LOCK_HOLDER, chain.last(), chain.first(), chain.dropLast(1))
        }
        // The culprit selector only matches external-process, network or file-I/O frames, so when
        // neither of the first two lists matches, file I/O is the remaining case.
        if (selectCulpritInitiator(edt) != null) {
            val kind = when {
                edtFrames.hasAny(Filters.EXTERNAL_PROCESS_CALL_FRAMES) -> Kind.EDT_EXTERNAL_PROCESS_CALL
                edtFrames.hasAny(Filters.NETWORK_CALL_FRAMES) -> Kind.EDT_NETWORK_CALL
                else -> Kind.EDT_FILE_IO_CALL
            }
            return result(edt, kind)
        }
        // No waiting pattern matched, so the EDT is taken to be running its own work.
        return result(edt, Kind.BUSY_EDT)
    }

    fun getFreezeCauseThread(threadDump: ParsedThreadDump): Trace? = analyzeFreeze(threadDump).cause

    /**
     * The code inside the innermost read action, else the first relevant frame, else the first
     * frame that is not common plumbing.
     */
    fun selectCallable(trace: Trace): String? {
        val frames = frames(trace)
        // The first match wins: the code inside the innermost read action, then the first relevant
        // frame, then the first frame that is not common.
        val frame = findReadActionLambda(frames, ::raEntry, ::relevant)
            ?: frames.firstOrNull { relevant(it.first) }
            ?: frames.firstOrNull { notCommon(it.first) }
        return frame?.first?.let(::callableOf)
    }

    /** The first app frame below the outermost external process, network or file I/O frame. */
    fun selectCulpritInitiator(trace: Trace): String? = selectInitiator(trace, ::culprit)

    fun selectServiceLookupInitiator(trace: Trace): String? =
        selectInitiator(trace) { Filters.SERVICE_LOOKUP_FRAMES.matches(it) }

    /** False when only launch frames are present, which reads as launching the process. */
    fun isExternalProcessWait(trace: Trace): Boolean = frames(trace).hasAny(Filters.EXTERNAL_PROCESS_WAIT_FRAMES)

    private inline fun selectInitiator(trace: Trace, crossinline isEntry: (String) -> Boolean): String? {
        val frames = frames(trace)
        // The first pass wants a relevant frame. The second, looser pass accepts any frame that is
        // not common. Both passes exclude further entry frames.
        val frame = findReadActionInitiator(frames, isEntry) { relevant(it) && !isEntry(it) }
            ?: findReadActionInitiator(frames, isEntry) { notCommon(it) && !isEntry(it) }
        return frame?.first?.let(::callableOf)
    }

    /**
     * Only the frames above the EDT's first relevant frame are inspected. Within each frame the
     * tests run in the order idle, read/write lock, Swing text lock, blocking coroutine.
     */
    private fun edtWaitKind(edt: Trace, threads: List<Trace>): EdtWaitKind {
        for ((k, _) in top(edt)) {
            when {
                k.contains(EDT_IDLE_FRAME) -> return EdtWaitKind.IDLE
                rwWait(k) || k.contains(WA_TRANSFER_EVENT_MARKER) -> return EdtWaitKind.READ_WRITE_LOCK
                Filters.EDT_SWING_LOCK_FRAMES.matches(k) -> return EdtWaitKind.SWING_TEXT_LOCK
                Filters.EDT_BLOCKING_COROUTINE_INDICATORS.matches(k) -> return EdtWaitKind.BLOCKING_COROUTINE
            }
        }
        // The fallbacks run only if no top frame matched: a blocking coroutine id, then a monitor
        // owned by another thread, then toolkit-prefixed waiting frames.
        if (extractBlockingCoroutineId(edt) != null) return EdtWaitKind.BLOCKING_COROUTINE
        if (lockOwner(edt, threads) != null) return EdtWaitKind.MONITOR_OWNED_BY_THREAD
        if (edt.javaThreadState()?.state in WAITING_STATES) {
            val waiting = waitingFrame(edt).orEmpty()
            if (AWT_THREADING_PREFIXES.any { waiting.startsWith(it) }) return EdtWaitKind.AWT_THREADING
            if (Filters.UI_TOOLKIT_FRAMES.any { waiting.startsWith(it) }) return EdtWaitKind.SWING_LOCK
        }
        return EdtWaitKind.NONE
    }

    private fun starvationGroups(threads: List<Trace>): List<StarvationGroup> {
        // LinkedHashMap keeps the first thread seen for each lock as its representative, and each
        // later thread on that lock bumps the count.
        val groups = LinkedHashMap<String, GroupAcc>()
        for (t in threads) {
            if (t.javaThreadState()?.state != "BLOCKED") continue
            val id = lockId(t) ?: continue
            val group = groups[id]
            if (group == null) groups[id] = GroupAcc(t) else group.count++
        }
        // Locks with a single waiter are dropped. The stable descending sort keeps first-seen
        // order among equal counts.
        return groups.values.filter { it.count >= 2 }.sortedByDescending { it.count }.map { StarvationGroup(it.representative, it.count) }
    }

    /** Frame keys (the text after "at ", module prefix kept) with their lines, top of the stack first. */
    private fun frames(t: Trace): List<Pair<String, Line>> =
        t.lines.filter { it.isFrame() }.map { it.subSequence(it.indent + 3, it.length).toString() to it }

    /**
     * This is a substring match, not a prefix match, so a filter entry can match anywhere in a
     * frame key.
     */
    private fun List<String>.matches(k: CharSequence): Boolean = any { k.contains(it) }

    private fun List<Pair<String, Line>>.hasAny(list: List<String>): Boolean = any { list.matches(it.first) }

    /**
     * Example: "a.B.c(B.java:10)" becomes "a.B.c".
     */
    private fun callableOf(k: String): String = k.substringBefore('(')

    private fun rwWait(k: String): Boolean =
        Filters.isReadLockWaitFrame(k) || Filters.RW_LOCK_WAIT_FRAMES.matches(k) || Filters.EDT_RW_LOCK_WAIT_INDICATORS.matches(k)

    /** Lock and coroutine plumbing that the common-frame lists leave out. */
    private fun plumbing(k: String): Boolean =
        rwWait(k) || Filters.EDT_BLOCKING_COROUTINE_INDICATORS.matches(k) || Filters.EDT_SWING_LOCK_FRAMES.matches(k)

    /**
     * Relevant frames are neither filtered by the filter lists nor lock or coroutine plumbing.
     */
    private fun relevant(k: String): Boolean = !Filters.isFilteredFrame(k) && !plumbing(k)

    private fun notCommon(k: String): Boolean = !Filters.isCommonFrame(k) && !plumbing(k)

    private fun raEntry(k: String): Boolean = READ_ACTION_ENTRIES.matches(k) || Filters.isReadLockEntryFrame(k)

    /**
     * These three lists also drive the kind chosen in the EDT culprit branch of analyzeFreeze.
     */
    private fun culprit(k: String): Boolean =
        Filters.EXTERNAL_PROCESS_CALL_FRAMES.matches(k) || Filters.NETWORK_CALL_FRAMES.matches(k) || Filters.FILE_IO_CALL_FRAMES.matches(k)

    /** The frames above the first relevant one, or all frames when none is relevant. */
    private fun top(t: Trace): List<Pair<String, Line>> {
        val frames = frames(t)
        val firstRelevant = frames.indexOfFirst { relevant(it.first) }
        // Example: with the first relevant frame at index 2, only frames 0 and 1 are returned.
        return if (firstRelevant < 0) frames else frames.subList(0, firstRelevant)
    }

    /**
     * A wait frame counts only when it lies above the thread's first relevant frame, so wait
     * frames deeper in the stack are ignored.
     */
    private fun isWaitingOnRwLock(t: Trace): Boolean = top(t).any { rwWait(it.first) }

    /** Inside a read action rather than queuing to enter one. */
    private fun isRaHolder(t: Trace): Boolean {
        val frames = frames(t)
        val entry = frames.indexOfFirst { (k, _) -> Filters.isReadLockHolderFrame(k) || raEntry(k) }
        // A read-lock wait frame above the entry means the thread is still queuing to get in.
        // Example: a wait at 0 and an entry at 4 gives false.
        return entry >= 0 && frames.subList(0, entry).none { rwWait(it.first) }
    }

    /** Threads that may own something: not the EDT, and no suspended coroutine. */
    private fun candidates(threads: List<Trace>, edt: Trace): List<Trace> =
        threads.filter { it !== edt && (!it.isCoroutine() || it.name.contains(RUNNING_COROUTINE_MARKER)) }

    private fun waitingFrame(t: Trace): String? =
        frames(t).map { it.first.stripModulePrefix().toString() }.firstOrNull { k -> JDK_WAIT_PREFIXES.none { k.startsWith(it) } }

    private fun Trace.javaThreadState(): JavaThreadState? {
        val stateLines = extractStateLines()?.lines() ?: return null
        // The first state line, for example "BLOCKED (on object monitor)" once the prefix is
        // removed, becomes "BLOCKED". The second line, if present, is kept as the detail.
        val state = stateLines[0].trim().removePrefix(THREAD_STATE_PREFIX).trim().substringBefore(' ').substringBefore('(')
        return JavaThreadState(state, stateLines.getOrNull(1)?.trim())
    }

    /** The `<A>` of a jstack `- waiting to lock <A>` line. */
    private fun waitedMonitor(t: Trace): String? =
        t.lines.firstOrNull { it.startsWith("- waiting to lock <", it.indent) }?.toString()?.trim()?.removePrefix("- waiting to lock ")?.substringBefore(' ')

    private fun lockOwner(t: Trace, threads: List<Trace>): Trace? {
        // A missing "owned by" delimiter yields an empty name, which sends the lookup to the
        // monitor-address path.
        val owner = t.javaThreadState()?.detail?.substringBetween("owned by \"", "\"", missingDelimiterValue = "").orEmpty()
        // Only another non-coroutine thread whose extracted name equals the owner name qualifies.
        if (owner.isNotEmpty()) return threads.firstOrNull { it !== t && !it.isCoroutine() && extractThreadName(it.name) == owner }
        val monitor = waitedMonitor(t) ?: return null
        // The owner is the first other non-coroutine thread with a "- locked" line for the same
        // monitor address.
        return threads.firstOrNull { u -> u !== t && !u.isCoroutine() && u.lines.any { it.startsWith("- locked $monitor", it.indent) } }
    }

    private fun lockId(t: Trace): String? {
        val detail = t.javaThreadState()?.detail
        // A detail such as "on X owned by ..." yields X. Otherwise the monitor address from the
        // "waiting to lock" line is used.
        if (detail != null && detail.startsWith("on ")) return detail.removePrefix("on ").substringBefore(" owned by").substringBefore(" (")
        return waitedMonitor(t)
    }
}
