/*
 * Holds the event-thread helpers that other tests in these packages import, and tests
 * NioPathCompletion against a temporary folder. The completion gets a listing callback that can
 * throw the prepared failure or wait on a gate, and a state callback that records every state and
 * passes it to a swappable hook. type() calls update on the event thread and polls until enough
 * states other than Loading have arrived. This lets tests hold a listing open, make it fail, or
 * start a new update from inside a state callback.
 */
package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileChooser.universal.NioFileChooserUtil.DirectoryEntry
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.State
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.Trigger.SHORTCUT
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.Trigger.TYPING
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * When already on the event thread the block runs directly, because invokeAndWait would fail
 * there.
 */
internal fun <T> onEdt(block: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  // runCatching keeps the block's own exception, so getOrThrow rethrows it on the caller's thread
  // instead of the wrapper that invokeAndWait would throw.
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  // invokeAndWait returns only after the runnable has run, so result has been set here.
  return result!!.getOrThrow()
}

/**
 * Checks the condition on the event thread every 10 ms and fails with "timed out" after 10 s.
 */
internal fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!onEdt(condition)) {
    check(System.currentTimeMillis() < deadline) { "timed out" }
    Thread.sleep(10)
  }
}

/**
 * Relative text such as "src/x" gives null.
 */
internal fun parseAbsolute(text: String): Path? = Path.of(text).takeIf { it.isAbsolute }

class NioPathCompletionTest {
  @TempDir
  lateinit var dir: Path
  private var showHidden = false
  /**
   * When set, the listing callback throws this before it waits on the gate.
   */
  private var failure: Exception? = null
  private val states = ArrayList<State>()
  /**
   * Replaced by a test that needs to act from inside the state callback.
   */
  private var onState: (State) -> Unit = {}
  /**
   * Starts out completed, so listings finish at once; a test puts in an uncompleted one to hold
   * the next listing open.
   */
  private var gate = CompletableDeferred(Unit)
  /**
   * SupervisorJob keeps one failed listing from cancelling the others; the last test inspects this
   * job's children.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)

  /**
   * Lazy, so the files are created only after JUnit has injected dir: two folders, three visible
   * files and one dot-file.
   */
  private val completion by lazy {
    listOf("Alpha", "apple").forEach { Files.createDirectory(dir.resolve(it)) }
    listOf("alpha.txt", "beta.txt", ".hidden", "archive.zip").forEach { Files.createFile(dir.resolve(it)) }
    // The "~/" case in the first test lists this same folder, and the lambda that supplies dir's
    // text is what makes that happen.
    NioPathCompletion(
      scope, true, false, { showHidden }, ::parseAbsolute,
      { failure?.let { throw it }; gate.await() }, { dir.toString() }, { states += it; onState(it) },
    )
  }

  /** Waits for [shown] states other than Loading after the update. */
  private fun type(text: String, trigger: NioPathCompletion.Trigger = TYPING, shown: Int = 1): State {
    // The state count is taken in the same event-thread block as the update, so no state from this
    // update can land before the count.
    val before = onEdt { states.size.also { completion.update(text, trigger) } }
    // Loading states are skipped; shown counts the states that arrive after them.
    waitUntil { states.drop(before).count { it !is State.Loading } >= shown }
    return onEdt { states.last() }
  }

  private fun names(state: State) = (state as State.Suggestions).matching.map { it.name }

  @Test
  fun `typing a prefix lists the matching children, folders first and case ignored`() {
    // Matching ignores case, and folders come before files: "a" picks Alpha, apple, alpha.txt and
    // archive.zip, but not beta.txt or .hidden.
    val state = type("$dir/a")
    assertEquals("$dir/", (state as State.Suggestions).directoryText)
    assertEquals(listOf("Alpha", "apple", "alpha.txt", "archive.zip"), names(state))
    // With showHidden off, .hidden is left out even of the full listing.
    assertEquals(listOf("Alpha", "apple", "alpha.txt", "archive.zip", "beta.txt"), names(type("~/")))
  }

  @Test
  fun `the shortcut relists over a cached listing, as does a changed hidden setting`() {
    type("$dir/")
    Files.createFile(dir.resolve("new.txt"))
    // A repeated typed path reuses the cached listing, so the file created after the first listing
    // is missing.
    assertTrue("new.txt" !in names(type("$dir/")))
    // The shortcut yields two non-Loading states, and only the last of them comes from a fresh
    // listing that includes new.txt.
    assertTrue("new.txt" in names(type("$dir/", SHORTCUT, shown = 2)))
    showHidden = true
    // Turning on hidden files forces a relist, and .hidden then sorts right after the two folders.
    assertEquals(".hidden", names(type("$dir/"))[2])
  }

  @Test
  fun `choosing a file ends completion and choosing a folder descends`() {
    type("$dir/al")
    val folder = onEdt { completion.complete("$dir/al", DirectoryEntry("Alpha", true)) }
    // The edit replaces text from the character after the last slash (dir length + 1), appends a
    // slash for a folder, and its flag is true for a folder and false for a file.
    assertEquals(NioPathCompletion.Edit(dir.toString().length + 1, "Alpha/", true), folder)
    val file = onEdt { completion.complete("$dir/al", DirectoryEntry("alpha.txt", false)) }
    assertEquals(NioPathCompletion.Edit(dir.toString().length + 1, "alpha.txt", false), file)
    // Choosing a file leaves the completion hidden.
    assertEquals(State.Hidden, onEdt { completion.state })
  }

  @Test
  fun `a missing folder gives no results and a failing listing an error`() {
    // A folder that does not exist gives NoResults, not Failed.
    assertEquals(State.NoResults, type("$dir/missing/"))
    failure = AccessDeniedException(dir.toString())
    // The shortcut is needed to make a fresh listing run, and the thrown exception is carried
    // unchanged in Failed.error.
    assertIs<AccessDeniedException>((type("$dir/", SHORTCUT) as State.Failed).error)
  }

  @Test
  fun `a listing started as the previous one shows its results can still be cancelled`() {
    // As soon as the first suggestions arrive, the hook disarms itself, swaps in an open gate and
    // starts a listing of Alpha/ that blocks on that gate.
    onState = {
      if (it is State.Suggestions) {
        onState = {}
        gate = CompletableDeferred()
        completion.update("$dir/Alpha/", TYPING)
      }
    }
    type("$dir/")
    onEdt { completion.cancel() }
    // cancel() must cancel that blocked listing too, even though it started from the callback that
    // delivered the previous results.
    assertTrue(scope.coroutineContext.job.children.all { it.isCancelled })
    // Completing the gate releases the suspended listing so it does not stay waiting.
    gate.complete(Unit)
  }

  @Test
  fun `directory text of typed paths`() {
    // A home of "/u/me" is set so that the "~" forms can be checked.
    onEdt { completion.home = completion.Home("/u/me") }
    // For absolute text, the directory part runs up to and including the last slash ("/usr/lo"
    // gives "/usr/"); empty text, a bare name and a relative path give null.
    val cases = listOf("" to null, "foo" to null, "/" to "/", "/us" to "/", "/usr/lo" to "/usr/", "/usr/local/" to "/usr/local/", "src/x" to null)
    for ((base, expected) in cases) {
      assertEquals(expected, directoryTextOf(base, ::parseAbsolute), base)
      // The top-level function and the completion's method must agree on every path that does not
      // start with "~".
      assertEquals(expected, completion.directoryTextOf(base), base)
    }
    // Only the completion, which knows the home folder, keeps a "~/" prefix; the top-level
    // function gives null for it, and a bare "~" gives null too.
    assertEquals("~/src/", completion.directoryTextOf("~/src/x"))
    assertEquals("~/", completion.directoryTextOf("~/"))
    assertNull(completion.directoryTextOf("~"))
    assertNull(directoryTextOf("~/src/x", ::parseAbsolute))
    // Only "~" on its own or a "~/" prefix counts as home-relative; "~bob/x" and "/~" do not.
    assertEquals(listOf(true, true, false, false), listOf("~", "~/x", "~bob/x", "/~").map { it.isHomeRelative() })
  }
}
