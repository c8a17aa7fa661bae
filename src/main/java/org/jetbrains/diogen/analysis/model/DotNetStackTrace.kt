package org.jetbrains.diogen.analysis.model

/**
 * A .NET exception; the context frames are kept beside the exception's own frames.
 */
class DotNetStackTrace(
    ExceptionMessage: String,
    ExceptionTypeFqn: String,
    StackFrames: List<XStackFrame>,
    @JvmField val ContextStackFrames: List<XStackFrame>,
    Cause: DotNetStackTrace?,
    ComplimentaryTraces: Map<String, DotNetStackTrace>,
) : XStackTrace(ExceptionMessage, ExceptionTypeFqn, StackFrames, cause = Cause, complimentaryTraces = ComplimentaryTraces)
