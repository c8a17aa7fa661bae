/*
 * Drives path completion for a file chooser text field. update and refresh take the typed text,
 * find the directory it names, then either filter a cached listing of that directory by the
 * trailing prefix or start a background listing. Home-relative text first needs the home
 * directory, which is looked up on the IO dispatcher and kept in home, and refresh stops early
 * until it is known. Every state change goes through the state setter to onStateChanged. At most
 * one listing job and one home job are tracked, and cancel or dismiss stops both and hides the
 * popup.
 */
package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.fileChooser.universal.NioFileChooserUtil.DirectoryEntry
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.State.Failed
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.State.Hidden
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.State.NoResults
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.State.Suggestions
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.Trigger.SHORTCUT
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NioPathCompletion(
  private val scope: CoroutineScope,
  internal val chooseFiles: Boolean,
  internal val chooseArchives: Boolean,
  private val showHidden: () -> Boolean,
  internal val pathParser: (String) -> Path?,
  internal val prepareCompletion: suspend () -> Unit,
  private val homeDirectory: suspend () -> String?,
  private val onStateChanged: (State) -> Unit,
) {
  /**
   * The setter reports every assignment to onStateChanged, even when the new value equals the old
   * one.
   */
  internal var state: State = Hidden
    set(value: State) {
      field = value
      onStateChanged(value)
    }

  /**
   * Text last passed to update; showMatching uses the part after the directory text as its filter
   * prefix.
   */
  private var base: String = ""
  private var listingJob: ListingJob? = null
  internal var homeJob: Job? = null

  @Volatile
  internal var home: Home? = null

  // switched off by dismiss(), switched back on by a shortcut-triggered update
  internal var autoPopup: Boolean = true

  /**
   * Last finished listing, reused by refresh only while both its directory text and its showHidden
   * setting still match.
   */
  private var listing: DirectoryListing? = null

  /**
   * Returns null while home is unknown, when home text is null, or when the expanded directory
   * falls outside home. Example: with home text "/u" and base "~/a/b", if the expanded directory
   * text were "/u/a/", then 5 - 2 + 1 = 4 and base.take(4) gives "~/a/".
   */
  fun directoryTextOf(base: String): String? =
    if (base.isHomeRelative()) {
      val home = home ?: return null
      home.text?.let {
        val expandedText = directoryTextOf(base.expandHome(it), pathParser)
                           ?: return null
        // map the expanded directory back onto the '~'-relative text
        if (home.contains(expandedText))
          base.take(expandedText.length - it.length + 1)
        else
          null
      }
    } else directoryTextOf(base, pathParser)


  private fun String.expandHome(homeText: String) =
    homeText + removePrefix("~")

  /**
   * Looks up home on first use and caches it; text comes back unchanged if it is not
   * home-relative, home text is null, or expansion leaves home.
   */
  suspend fun expandHome(text: String): String =
    if (!text.isHomeRelative())
      text
    else {
      val home = home ?: lookUpHome().also { home = it }
      home.text?.let {
        text.expandHome(it).takeIf { expandedText ->
          home.contains(expandedText)
        }
      } ?: text
    }

  fun update(base: String, trigger: Trigger) {
    this.base = base
    if (trigger == SHORTCUT)
      autoPopup = true

    refresh(trigger)
  }

  internal fun refresh(trigger: Trigger) {
    if (autoPopup) {
      // Home-relative text cannot be mapped to a directory until home is known, so resolveHome
      // starts the lookup and this call ends here.
      if (base.isHomeRelative() && home == null)
        return resolveHome(trigger)
      else
        cancelHome()

      val directoryText = directoryTextOf(base)
                          ?: return cancel()
      // A running listing for another directory is stale.
      if (listingJob?.directoryText != directoryText)
        cancelListing()

      val cached = listing?.takeIf {
        it.directoryText == directoryText && it.showHidden == showHidden()
      }
      // Cached children are shown at once, filtered only by the new prefix.
      cached?.let { showMatching(directoryText, it.children) }

      // A shortcut always lists again, even with a cache; typing lists only when there is no cache
      // and no job in flight.
      if (trigger == SHORTCUT || cached == null && this.listingJob == null) {
        startListing(directoryText)
      }
    } else {
      // With auto popup off, only a failure is hidden; other states stay as they are.
      if (state is Failed)
        state = Hidden
    }
  }

  fun cancel() {
    cancelListing()
    cancelHome()
    state = Hidden
  }

  private fun startListing(directoryText: String) {
    cancelListing()

    // Captured at launch so the stored listing records the setting it was made with, which refresh
    // compares later.
    val showHidden = showHidden()
    // refresh reaches this only after home is set with non-null text, because directoryTextOf
    // returns null otherwise.
    val pathText = if (directoryText.isHomeRelative()) {
      checkNotNull(home?.text).let { directoryText.expandHome(it) }
    } else directoryText

    // The job clears listingJob when it ends, unless a newer job has replaced it, so a null
    // listingJob means nothing is running and refresh may start a new one.
    lateinit var started: ListingJob
    started = ListingJob(directoryText, launchCompletionJob({ if (listingJob === started) listingJob = null }) {
      listChildren(directoryText, pathText, showHidden)
    })
    listingJob = started
  }

  private fun resolveHome(trigger: Trigger) {
    // A second call while a lookup is running is ignored.
    if (homeJob != null)
      return

    cancelListing()
    homeJob = launchCompletionJob({ homeJob = null }) {
      val resolved = withLoadingState(block = NioPathCompletionResolveHomeResolvedClosure2x1(this@NioPathCompletion))

      withContext(Dispatchers.EDT, NioPathCompletionResolveHomeClosure2x1(this@NioPathCompletion, resolved, trigger))
    }
  }

  private fun launchCompletionJob(clearJob: () -> Unit, block: suspend () -> Unit): Job =
    scope.launch(ModalityState.current().asContextElement(),
                 block = NioPathCompletionLaunchCompletionJobClosure(block, clearJob, this))

  private fun cancelHome() {
    homeJob?.cancel()
    homeJob = null
  }

  /**
   * prepareCompletion runs before the home directory is asked for, both on the IO dispatcher.
   */
  internal suspend fun lookUpHome(): Home =
    withContext(Dispatchers.IO) {
      prepareCompletion()
      Home(homeDirectory())
    }

  internal inner class Home(val text: String?) {
    /**
     * A home text that does not parse makes construction throw.
     */
    private val path = text?.let { home ->
      pathParser(home) ?: error("The home directory does not parse: $home")
    }

    /**
     * False when home text is null or the expanded text does not parse; otherwise Path.startsWith
     * compares whole name elements.
     */
    fun contains(expandedText: String) =
      path?.let { pathParser(expandedText)?.startsWith(it) } == true
  }

  private fun cancelListing() {
    listingJob?.job?.cancel()
    listingJob = null
  }

  internal suspend fun <T> withLoadingState(showLoading: () -> Boolean = { true }, block: suspend () -> T): T =
    coroutineScope(NioPathCompletionWithLoadingStateClosure3(showLoading, this, block))

  private suspend fun listChildren(directoryText: String, pathText: String, showHidden: Boolean) {
    // showLoading is false when suggestions for this same directory are already shown.
    val listing = withLoadingState(showLoading = { state.let { it !is Suggestions || it.directoryText != directoryText } }) {
      withContext(Dispatchers.IO, NioPathCompletionListChildrenListedClosure1x1(this@NioPathCompletion, pathText, showHidden, directoryText))
    }
    withContext(Dispatchers.EDT) {
      listingJob = null
      this@NioPathCompletion.listing = listing
      // A null listing is shown as an empty list, which leads to NoResults.
      showMatching(directoryText, listing?.children ?: emptyList())
    }
  }

  private fun showMatching(directoryText: String, children: List<DirectoryEntry>) {
    // Assumes base starts with directoryText; with base "/u/a/b" and directory "/u/a/", the prefix
    // is "b", matched case-insensitively.
    val prefix = base.substring(directoryText.length)
    val matching = children.filter { it.name.startsWith(prefix, true) }
    if (matching.isNotEmpty()) {
      state = Suggestions(directoryText, matching)
    } else {
      state = NoResults
    }
  }

  fun dismiss() {
    autoPopup = false
    cancel()
  }

  fun hasSuggestionsFor(base: String) =
    (state as? Suggestions)?.let { directoryTextOf(base) == it.directoryText } == true

  /**
   * Returns null if nothing has been listed or base now names a different directory. Example:
   * directory "/u/a/" and chosen directory "b" give Edit(5, "b/", true), which keeps completion
   * going inside it; choosing a file cancels completion instead.
   */
  fun complete(base: String, chosen: DirectoryEntry): Edit? {
    val directoryText = listing?.directoryText
                        ?: return null
    if (directoryTextOf(base) != directoryText)
      return null

    val descends = chosen.isDirectory
    if (!descends)
      cancel()
    return Edit(directoryText.length, if (descends) chosen.name + directoryText.last() else chosen.name, descends)
  }

  /**
   * offset is where the inserted text begins, namely the end of the directory text.
   */
  data class Edit(val offset: Int, val text: String, val descends: Boolean)

  sealed interface State {
    data object Hidden : State
    data class Loading(val progressText: String? = null) : State
    data object NoResults : State
    data class Suggestions(val directoryText: String, val matching: List<DirectoryEntry>) : State
    data class Failed(val error: Throwable) : State
  }

  enum class Trigger {
    TYPING,
    SHORTCUT
  }

  internal class DirectoryListing(val directoryText: String, val showHidden: Boolean, val children: List<DirectoryEntry>)

  private class ListingJob(
    val directoryText: String,
    val job: Job,
  )

  internal companion object {
    val LOADING_POPUP_DELAY = 300.milliseconds
  }
}
