/*
 * Runs the freeze analysis on sample dumps loaded from the /freeze/ classpath resources and
 * compares messages, titles and the thread blocks the formatter picks. Expected thread blocks are
 * cut from the same sample by line range with lines(), so each assertion ties the result to exact
 * lines of the sample.
 */
package org.jetbrains.diogen

import org.jetbrains.diogen.analysis.freeze.FreezeAnalyzer
import org.jetbrains.diogen.analysis.freeze.FreezeMessageFormatter
import org.jetbrains.diogen.analysis.freeze.ThreadDumpParser
import org.jetbrains.diogen.titlegen.TitleGenerator
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FreezeSamplesTest {
    private fun sample(name: String) = javaClass.getResource("/freeze/$name")!!.readText()
    /**
     * from and to are 1-based and inclusive: lines(text, 1, 15) takes subList(0, 15), the first 15
     * lines.
     */
    private fun lines(text: String, from: Int, to: Int) = text.lines().subList(from - 1, to).joinToString("\n")

    @Test
    fun `EDT doing file IO`() {
        val text = sample("edt-file-io.txt")
        val result = FreezeMessageFormatter.analyzeAndFormat(text)!!
        assertEquals("EDT is performing file I/O in com.example.MyAction.actionPerformed", result.message)
        assertEquals(listOf(lines(text, 1, 15)), result.threads)
        assertNull(result.additionalMessage)
        assertEquals("com.example.MyAction.actionPerformed", TitleGenerator.generateFreezeTitle(text))
    }

    @Test
    fun `read action blocked on the network while the EDT waits for the lock`() {
        val text = sample("read-action-network.txt")
        val result = FreezeMessageFormatter.analyzeAndFormat(text)!!
        assertEquals("Read action blocked on a network call in com.example.RemoteChecker.fetchStatus", result.message)
        assertEquals(listOf(lines(text, 17, 31), lines(text, 1, 15)), result.threads)
        assertEquals("com.example.RemoteChecker.fetchStatus", TitleGenerator.generateFreezeTitle(text))
    }

    @Test
    fun `idle EDT gives a message only for a test`() {
        val text = sample("idle-edt.txt")
        // An idle EDT gives no result unless a test name is passed; with one, the message is
        // prefixed with that name, and the title stays null either way.
        assertNull(FreezeMessageFormatter.analyzeAndFormat(text))
        val result = FreezeMessageFormatter.analyzeAndFormat(text, "MyTest")!!
        assertEquals("MyTest: EDT is not blocked/busy (freeze can be the result of extensive GC)", result.message)
        assertEquals(listOf(lines(text, 1, 12)), result.threads)
        assertNull(TitleGenerator.generateFreezeTitle(text))
    }

    @Test
    fun `EDT in runBlocking is followed to the running coroutine`() {
        val text = sample("edt-run-blocking.txt")
        val result = FreezeMessageFormatter.analyzeAndFormat(text)!!
        assertEquals("EDT is blocked on com.example.Saver.saveNow which called runBlocking", result.message)
        assertEquals(1, result.threads.size)
        val analysis = FreezeAnalyzer.analyzeFreeze(ThreadDumpParser.parse(text))
        // The cause is the running coroutine's dump entry together with its top frame, and that
        // frame, Saver.write, becomes the title instead of the EDT's Saver.saveNow.
        assertEquals("- \"save\":StandaloneCoroutine{Active}@0c0d0e0f, state: RUNNING [Dispatchers.Default, thisLevelLock=RunSuspend@5e6f7a8b]\n" +
            "\tat com.example.Saver.write(Saver.kt:12)", analysis.cause!!.text)
        assertEquals("com.example.Saver.write", TitleGenerator.generateFreezeTitle(text))
    }
}
