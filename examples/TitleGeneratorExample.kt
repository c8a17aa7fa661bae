/*
 * Reads a crash report file and prints what the analysis library makes of it. For an exception it
 * prints a title. For a freeze it prints a title, the formatted messages and an analyzed trace.
 * For an out-of-memory report it prints the largest object and its hot path. Log lines go to
 * standard output and errors to standard error.
 */
package examples

import java.io.File
import java.nio.CharBuffer
import org.jetbrains.diogen.analysis.freeze.FreezeAnalyzer
import org.jetbrains.diogen.analysis.freeze.FreezeMessageFormatter
import org.jetbrains.diogen.analysis.freeze.ThreadDumpParser
import org.jetbrains.diogen.analysis.freeze.buildTraceWithComplimentary
import org.jetbrains.diogen.analysis.oom.OomReportAnalyzer
import org.jetbrains.diogen.analysis.util.AnalysisLogger
import org.jetbrains.diogen.titlegen.TitleGenerator

/**
 * The library's example: prints what the library makes of a crash report.
 * Arguments: `exception|freeze|oom FILE`.
 */
fun main(args: Array<String>) {
    AnalysisLogger.configure(line = { println(it) }, error = { System.err.println(it) })
    val kind = args.getOrNull(0)
    val file = args.getOrNull(1)
    // A missing file argument or an unknown kind prints the usage and returns without reading
    // anything.
    if (file == null || kind !in setOf("exception", "freeze", "oom")) {
        System.err.println("usage: TitleGeneratorExample exception|freeze|oom FILE")
        return
    }
    val text = File(file).readText()
    when (kind) {
        "exception" -> println("Title: ${TitleGenerator.generateExceptionTitle(text)}")
        "freeze" -> {
            println("Title: ${TitleGenerator.generateFreezeTitle(text)}")
            val result = FreezeMessageFormatter.analyzeAndFormat(text)
            // The formatter may give null, in which case both message lines print null.
            println("Message: ${result?.message}")
            println("Additional message: ${result?.additionalMessage}")
            println(buildTraceWithComplimentary(FreezeAnalyzer.analyzeFreeze(ThreadDumpParser.parse(text))))
        }
        "oom" -> {
            val result = OomReportAnalyzer.analyzeLargestObject(CharBuffer.wrap(text))
            println("Outcome: ${result.outcome}")
            // When there is no largest object, only the outcome is printed.
            val largest = result.largestObject ?: return
            println("Largest object: ${largest.description} (${largest.sizeInBytes} bytes)")
            OomReportAnalyzer.hotPath(largest).forEach { println(it) }
        }
    }
}
