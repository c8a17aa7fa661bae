package org.jetbrains.diogen.analysis.exception

import org.jetbrains.diogen.analysis.freeze.FreezeFrameFilters
import org.jetbrains.diogen.analysis.model.XStackFrame
import org.jetbrains.diogen.analysis.model.XStackTrace

object ExceptionAnalyzer {
    /**
     * Picks the first frame that is not library or platform plumbing, searching the cause chain
     * from the innermost cause outward, then the complimentary traces; without one, the result
     * carries only the exception, and it is null when the trace has no exception class.
     */
    fun selectKeyCallable(trace: XStackTrace, filter: ((String) -> Boolean)? = null): KeyCallableResult? {
        val chain = trace.causeChain().toList()
        // The primary chain is searched in full before any complimentary trace is looked at.
        selectInChain(chain, filter)?.let { return it }
        for (t in chain) {
            for (complimentary in t.complimentaryTraces.values) {
                selectInChain(complimentary.causeChain().toList(), filter)?.let { return it }
            }
        }
        // A blank class name leaves nothing to name the trace by.
        if (trace.exceptionClassName.isBlank()) return null
        return KeyCallableResult(trace.exceptionClassName, null, trace.message)
    }

    private fun selectInChain(chain: List<XStackTrace>, filter: ((String) -> Boolean)?): KeyCallableResult? {
        for (t in chain.asReversed()) {
            val callable = t.frames.firstNotNullOfOrNull { frame ->
                (frame as? XStackFrame.Callable)?.name?.takeIf {
                    // A filter returning true rejects the name; a null filter rejects nothing.
                    it.isNotBlank() && !FreezeFrameFilters.isCommonFrame(it) && filter?.invoke(it) != true
                }
            } ?: continue
            // The frame is reported with its own trace's class and message, not the outermost
            // one's.
            return KeyCallableResult(t.exceptionClassName, callable, t.message, null)
        }
        return null
    }
}
