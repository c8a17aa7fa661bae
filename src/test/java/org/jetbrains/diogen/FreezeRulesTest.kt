/*
 * Builds small thread dumps in the JVM text format and checks which message, extra message, thread
 * list and title FreezeMessageFormatter and TitleGenerator give for each lock pattern. thread()
 * writes one thread block, and edt() names it AWT-EventQueue-0, the thread the messages call EDT.
 * Two shared pieces are combined in several tests: an EDT waiting for the write lock, and an
 * Indexer inside a read action that is blocked on a monitor owned by a chosen thread. The last
 * tests check the complimentary-trace headers that buildTraceWithComplimentary writes, and that
 * text which is no dump gives null from every entry point.
 */
package org.jetbrains.diogen

import org.jetbrains.diogen.analysis.freeze.FreezeAnalyzer
import org.jetbrains.diogen.analysis.freeze.FreezeMessageFormatter
import org.jetbrains.diogen.analysis.freeze.FreezeMessageResult
import org.jetbrains.diogen.analysis.freeze.ThreadDumpParser
import org.jetbrains.diogen.analysis.freeze.buildTraceWithComplimentary
import org.jetbrains.diogen.analysis.oom.OomReportAnalyzer
import org.jetbrains.diogen.titlegen.TitleGenerator
import java.nio.CharBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** One case for each rule of the freeze message formatter that has its own branch. */
class FreezeRulesTest {
    /**
     * Writes a quoted-name header, an indented State line, an optional detail line with one
     * leading space, then the frames, and ends with a blank line; "- " entries are written as lock
     * lines, all others as "at X(Src.kt:1)". For example thread("T", "RUNNABLE", null, "a.B.c")
     * gives "\"T\" prio=0 tid=0x0 nid=0x0\n     java.lang.Thread.State: RUNNABLE\n\tat
     * a.B.c(Src.kt:1)\n\n".
     */
    private fun thread(name: String, state: String, detail: String?, vararg frames: String) =
        "\"$name\" prio=0 tid=0x0 nid=0x0\n     java.lang.Thread.State: $state\n" + (detail?.let { " $it\n" } ?: "") +
            frames.joinToString("") { if (it.startsWith("- ")) "\t$it\n" else "\tat $it(Src.kt:1)\n" } + "\n"

    private fun edt(state: String, detail: String?, vararg frames: String) = thread("AWT-EventQueue-0", state, detail, *frames)

    /**
     * waitABit on top, with runWriteAction below it, is the EDT waiting to take the write lock.
     */
    private val edtWaitingForWriteLock = edt(
        "TIMED_WAITING", null,
        "com.intellij.openapi.application.impl.ReadMostlyRWLock.waitABit",
        "com.intellij.openapi.application.impl.ApplicationImpl.runWriteAction",
        "com.example.SaveAction.actionPerformed",
    )

    /**
     * runReadAction below the top frame puts this thread inside a read action, and the detail
     * line's `owned by "X"` names the thread it is blocked on.
     */
    private fun readActionOwner(ownedBy: String) = thread(
        "Indexer", "BLOCKED", "on java.lang.Object@1b2c owned by \"$ownedBy\" Id=1",
        "com.example.Index.update",
        "com.intellij.openapi.application.impl.ApplicationImpl.runReadAction",
        "com.example.Index.run",
    )

    /**
     * The !! makes any dump here that yields no result fail the test.
     */
    private fun message(dump: String): FreezeMessageResult = FreezeMessageFormatter.analyzeAndFormat(dump)!!

    @Test
    fun `AWT deadlock through a lock owned by the EDT`() {
        // The monitor owner is the EDT, which itself waits on the lock, so this is reported as a
        // possible deadlock.
        val result = message(edtWaitingForWriteLock + readActionOwner("AWT-EventQueue-0"))
        assertEquals("Possible deadlock. Read lock is taken by com.example.Index.update, but the thread is blocked by a lock owned by EDT which is waiting on RWLock", result.message)
        assertEquals("Indexer took RWLock and is blocked by a lock owned by EDT, which waits on RWLock", result.additionalMessage)
    }

    @Test
    fun `AWT deadlock through a Swing document lock`() {
        // The EDT waits for the Swing document's read lock, while Doc, which is inside
        // insertString, waits on the RWLock in a read action.
        val dump = edt("WAITING", null, "javax.swing.text.AbstractDocument.readLock", "com.example.Editor.paint") + thread(
            "Doc", "TIMED_WAITING", null,
            "com.intellij.openapi.application.impl.ReadMostlyRWLock.waitABit",
            "com.intellij.openapi.application.impl.ApplicationImpl.runReadAction",
            "com.example.Doc.update",
            "javax.swing.text.AbstractDocument.insertString",
        )
        assertEquals("Possible deadlock. Swing document lock is taken by com.example.Doc.update, but the thread is waiting on RWLock", message(dump).message)
    }

    @Test
    fun `read lock owner blocked by another thread`() {
        val worker = thread("Worker", "RUNNABLE", null, "com.example.Worker.compute")
        // Worker is runnable, so there is no deadlock; the blocker is named by its top frame, and
        // all three threads in the dump are listed.
        val result = message(edtWaitingForWriteLock + readActionOwner("Worker") + worker)
        assertEquals("Read lock is taken by com.example.Index.update, but this thread is blocked by com.example.Worker.compute", result.message)
        assertEquals("Indexer took RWLock but it's blocked by Worker", result.additionalMessage)
        assertEquals(3, result.threads.size)
    }

    @Test
    fun `read lock deadlock when the blocker waits on the lock`() {
        // Once the blocking thread also waits on the RWLock, the same chain is reported as a
        // possible deadlock.
        val worker = thread(
            "Worker", "TIMED_WAITING", null,
            "com.intellij.openapi.application.impl.ReadMostlyRWLock.waitABit",
            "com.example.Worker.compute",
        )
        assertEquals(
            "Possible deadlock. Read lock is taken by com.example.Index.update, but the thread is blocked by com.example.Worker.compute which is waiting on RWLock",
            message(edtWaitingForWriteLock + readActionOwner("Worker") + worker).message,
        )
    }

    @Test
    fun `EDT waits for a service instance blocked by another thread`() {
        // Init is building HeavyService inside LazyInstanceHolder.initialize and is blocked by
        // Holder; the extra message follows the chain to Holder, and the title uses Holder's top
        // frame.
        val dump = edt("WAITING", null, "com.intellij.serviceContainer.ComponentManagerImplKt.doGetOrCreateInstanceBlocking", "com.example.Panel.init") +
            thread("Init", "BLOCKED", "on java.lang.Object@2 owned by \"Holder\" Id=3", "com.example.HeavyService.<init>", "com.intellij.serviceContainer.LazyInstanceHolder.initialize") +
            thread("Holder", "RUNNABLE", null, "com.example.Holder.hold")
        val result = message(dump)
        assertEquals("EDT is waiting for a service instance in com.example.Panel.init", result.message)
        assertEquals("The service is being instantiated in com.example.HeavyService.<init> in Init, which is blocked by com.example.Holder.hold in Holder", result.additionalMessage)
        assertEquals("com.example.Holder.hold", TitleGenerator.generateFreezeTitle(dump))
    }

    @Test
    fun `EDT loads a state service`() {
        // initComponent under getService on the EDT counts as loading a state service, and the
        // message names the frame below them.
        val dump = edt(
            "RUNNABLE", null,
            "com.intellij.configurationStore.ComponentStoreImpl.initComponent",
            "com.intellij.serviceContainer.ComponentManagerImpl.getService",
            "com.example.Settings.load",
        )
        assertEquals("EDT is loading a state service in com.example.Settings.load", message(dump).message)
    }

    @Test
    fun `external process waited for or launched`() {
        // ProcessImpl.waitFor and ProcessBuilder.start are each reported with the frame below
        // them.
        assertEquals("EDT is waiting for an external process in com.example.Git.run", message(edt("RUNNABLE", null, "java.lang.ProcessImpl.waitFor", "com.example.Git.run")).message)
        assertEquals("EDT is launching an external process in com.example.Git.run", message(edt("RUNNABLE", null, "java.lang.ProcessBuilder.start", "com.example.Git.run")).message)
    }

    @Test
    fun `general lock holder at the end of a chain of monitor owners`() {
        // T1 has no owned-by detail; its owner is found by matching the "waiting to lock <0x2>"
        // line with T2's "locked <0x2>" line, so the chain ends at T2.
        val dump = edt("BLOCKED", "on java.lang.Object@1 owned by \"T1\" Id=2", "com.example.Ui.refresh") +
            thread("T1", "BLOCKED", null, "- waiting to lock <0x2> (a java.lang.Object)", "com.example.Cache.get") +
            thread("T2", "RUNNABLE", null, "com.example.Loader.load", "- locked <0x2> (a java.lang.Object)")
        val result = message(dump)
        assertEquals("EDT is blocked on com.example.Ui.refresh", result.message)
        assertEquals("Possibly locked by com.example.Loader.load in T2", result.additionalMessage)
        // The title is the top frame of the thread at the end of the chain, not an EDT frame.
        assertEquals("com.example.Loader.load", TitleGenerator.generateFreezeTitle(dump))
    }

    @Test
    fun `complimentary traces list the EDT, the blocked, read-action and starving threads`() {
        // Two pool threads blocked on the same owner are grouped into one starvation entry, "and 1
        // similar".
        val starving = (1..2).joinToString("") { thread("Pool-$it", "BLOCKED", "on java.lang.Object@9 owned by \"Worker\" Id=4", "com.example.Pool.take") }
        val dump = edtWaitingForWriteLock + readActionOwner("Worker") + thread("Worker", "RUNNABLE", null, "com.example.Worker.compute") + starving
        val trace = buildTraceWithComplimentary(FreezeAnalyzer.analyzeFreeze(ThreadDumpParser.parse(dump)))!!
        assertEquals(
            listOf(
                "---------- EDT:",
                "---------- BLOCKED0 \"Indexer\" prio=0 tid=0x0 nid=0x0:",
                "---------- RA0 \"Indexer\" prio=0 tid=0x0 nid=0x0:",
                "---------- STARVATION0 \"Pool-1\" and 1 similar:",
            ),
            trace.lines().filter { it.startsWith("----------") },
        )
        // The trace starts with the blocking Worker thread's header, and the EDT, blocked,
        // read-action and starvation sections follow, each numbered from 0.
        assertEquals("\"Worker\" prio=0 tid=0x0 nid=0x0", trace.lines().first())
    }

    @Test
    fun `text that is no dump or trace gives null everywhere`() {
        // One line starting with a tab and "at" is not enough to count as a dump, so each
        // analyzer, the OOM one included, gives null rather than throwing.
        val text = "nothing to see here\n\tat all"
        assertNull(TitleGenerator.generateExceptionTitle("nothing to see here"))
        assertNull(TitleGenerator.generateFreezeTitle(text))
        assertNull(FreezeMessageFormatter.analyzeAndFormat(text))
        assertNull(buildTraceWithComplimentary(FreezeAnalyzer.analyzeFreeze(ThreadDumpParser.parse(text))))
        assertNull(OomReportAnalyzer.getLargestObject(CharBuffer.wrap(text)))
    }
}
