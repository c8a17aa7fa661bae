/*
 * Checks TitleGenerator.generateExceptionTitle and XStackTrace.parse on Java traces with causes
 * and suppressed blocks, .NET logger exception blocks, RdFault traces that wrap a .NET exception,
 * Go panics and malformed text. In every expected title, an abbreviation of the exception's simple
 * name (IllegalStateException gives ISE, Error gives E) comes first, followed by the class simple
 * name and method of the chosen frame. The last test sends parse errors to a list through
 * AnalysisLogger.configure and counts them.
 */
package org.jetbrains.diogen

import org.jetbrains.diogen.analysis.model.XStackTrace
import org.jetbrains.diogen.analysis.util.AnalysisLogger
import org.jetbrains.diogen.titlegen.TitleGenerator
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ExceptionTitleTest {
    private fun title(text: String): String? = TitleGenerator.generateExceptionTitle(text)

    @Test
    fun `library frame on top is skipped`() {
        // The top frame is in java.util, so the title comes from com.example.Foo.bar, with the
        // package dropped.
        assertEquals("ISE: Foo.bar", title("""
            java.lang.IllegalStateException: boom
            	at java.util.Objects.requireNonNull(Objects.java:1)
            	at com.example.Foo.bar(Foo.kt:3)
        """.trimIndent()))
    }

    @Test
    fun `innermost cause names the title`() {
        // The innermost cause, the NPE, names the title, not the outer RuntimeException; the "...
        // 1 more" line adds no frame.
        assertEquals("NPE: Dao.load", title("""
            java.lang.RuntimeException: wrap
            	at com.example.Service.run(Service.kt:5)
            Caused by: java.lang.NullPointerException
            	at com.example.Dao.load(Dao.kt:9)
            	... 1 more
        """.trimIndent()))
    }

    @Test
    fun `suppressed trace is kept beside the frames`() {
        val text = """
            java.io.IOException: write failed
            	at java.base/java.io.FileOutputStream.write(FileOutputStream.java:10)
            	Suppressed: java.lang.IllegalStateException: close failed
            		at com.example.Stream.close(Stream.kt:7)
            		... 2 more
            	Suppressed: java.lang.IllegalStateException: second
            		at com.example.Stream.flush(Stream.kt:8)
            	at com.example.Writer.save(Writer.kt:4)
        """.trimIndent()
        val trace = XStackTrace.parse(text)!!
        // A repeated block label gets a count suffix, so the second Suppressed block is stored as
        // "Suppressed (2)".
        assertEquals(listOf("Suppressed", "Suppressed (2)"), trace.complimentaryTraces.keys.toList())
        // A frame at the outer indent that follows the suppressed blocks still belongs to the main
        // trace.
        assertEquals("at com.example.Writer.save(Writer.kt:4)", trace.frames.last().toString())
        // The java.base frame is skipped, so the main trace's Writer.save wins over the suppressed
        // frames.
        assertEquals("IOE: Writer.save", title(text))
    }

    @Test
    fun `only plumbing frames fall back to the complimentary traces and then to the message`() {
        // When the main trace has only library frames, the title falls back to the suppressed
        // trace, using its exception type (ISE) and its frame.
        assertEquals("ISE: Stream.close", title("""
            java.io.IOException: write failed
            	at java.base/java.io.FileOutputStream.write(FileOutputStream.java:10)
            	Suppressed: java.lang.IllegalStateException: close failed
            		at com.example.Stream.close(Stream.kt:7)
        """.trimIndent()))
        // With no usable frame at all, the title is "Untitled" plus the first three characters of
        // the message and an ellipsis.
        assertEquals("E: Untitled (out…)", title("java.lang.Error: out of luck\n\tat java.lang.Thread.run(Thread.java:1)"))
        // With no message either, the title is plain "Untitled".
        assertEquals("E: Untitled", title("java.lang.Error"))
    }

    @Test
    fun `backend logger block is titled by the inner exception`() {
        // Two logger blocks, each with a "#n/total" header; ExceptionPath Root.InnerException
        // marks the second as the inner exception.
        val text = """
            --- EXCEPTION #1/2 [LoggerException]
            Message = “Request failed”
            ExceptionPath = Root
            ClassName = Acme.Util.LoggerException
            StackTraceString = “
              at Acme.Util.Logger.Error(String message) in /src/Util/Logger.cs:line 10
            ”

            --- EXCEPTION #2/2 [NullReferenceException]
            Message = “Object reference not set to an instance of an object.”
            ExceptionPath = Root.InnerException
            ClassName = System.NullReferenceException
            StackTraceString = “
              at Acme.Core.Loader.Load(String path) in /src/Core/Loader.cs:line 42
              at Acme.Core.Host.Start()
            ”
            
        """.trimIndent()
        // The inner NullReferenceException names the title, not the outer LoggerException.
        assertEquals("NRE: Loader.Load", title(text))
    }

    @Test
    fun `RdFault trace is titled by its dotnet cause`() {
        // Frames indented with three spaces belong to the wrapped .NET exception; only the
        // tab-indented frame belongs to the RdFault itself.
        val text = "com.jetbrains.rd.util.reactive.RdFault: System.InvalidOperationException: Sequence contains no elements\n" +
            "   at System.Linq.Enumerable.First(IEnumerable source)\n" +
            "   at Acme.Solution.Model.Find(String name) in C:\\src\\Model.cs:line 7\n" +
            "\tat com.jetbrains.rd.framework.impl.RdCall.onWireReceived(RdCall.kt:40)\n"
        val trace = XStackTrace.parse(text)!!
        assertEquals("at com.jetbrains.rd.framework.impl.RdCall.onWireReceived(RdCall.kt:40)", trace.frames.single().toString())
        assertEquals("at Acme.Solution.Model.Find(Model.cs:7)", trace.cause!!.frames[1].toString())
        // The title comes from the .NET cause's top frame, Enumerable.First, with
        // InvalidOperationException abbreviated to IOE.
        assertEquals("IOE: Enumerable.First", title(text))
        // With the RdFault's own tab-indented frame cut off, the .NET cause is still parsed, and
        // Model.Find is then its last frame.
        val cause = XStackTrace.parse(text.substringBefore("\n\t"))!!.cause!!
        assertEquals("at Acme.Solution.Model.Find(Model.cs:7)", cause.frames.last().toString())
    }

    @Test
    fun `go panic gives a GoError title`() {
        // A Go panic's title uses the top goroutine frame, main.run, and the GoError type,
        // abbreviated to GE.
        assertEquals("GE: main.run", title("""
            panic: boom
            
            goroutine 1 [running]:
            main.run(0x1, {0x2})
            	/app/main.go:12 +0x1d
            main.main()
            	/app/main.go:5 +0x10
        """.trimIndent()))
    }

    @Test
    fun `malformed input gives null without throwing`() {
        val errors = mutableListOf<String>()
        // The second callback collects the logged errors; the first one does nothing.
        AnalysisLogger.configure({}, { errors += it })
        // A header without the "#n/total" count is rejected with an "Invalid header" error.
        assertNull(title("--- EXCEPTION [NoCount]\nExceptionPath = Root\nClassName = System.Exception\n"))
        // An ExceptionPath that does not start at Root is rejected.
        assertNull(title("""
            --- EXCEPTION #1/1 [Exception]
            ExceptionPath = Inner
            ClassName = System.Exception
            
        """.trimIndent()))
        assertNull(title("  \n\n"))
        assertNull(title("just some words"))
        // Four inputs give null but only three errors are logged; only the first two are checked
        // by text.
        assertEquals(3, errors.size)
        assertContains(errors[0], "Invalid header")
        assertContains(errors[1], "Invalid exception path: 'Inner'")
    }
}
