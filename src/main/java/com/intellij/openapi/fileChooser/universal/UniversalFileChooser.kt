/*
 * Shows a modal Swing dialog for choosing paths through java.nio and returns the choice as virtual
 * files. choose opens the dialog on the EDT and blocks until it closes; the OK button reads
 * Panel.chosenPaths, and the paths are then looked up as virtual files. Panel runs navigation,
 * renaming and completion in one EDT coroutine scope, which dispose cancels. A FileView lists a
 * directory on the IO dispatcher and writes it back into the path field through setText, which
 * keeps completion from firing. Typing sets pathTyped, so chosenPaths prefers the typed path until
 * a navigation or list selection clears it.
 */
package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDialog
import com.intellij.openapi.fileChooser.universal.NioFileChooserUtil.DirectoryEntry
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.State
import com.intellij.openapi.fileChooser.universal.NioPathCompletion.Trigger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.EventQueue
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.Popup
import javax.swing.PopupFactory
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * A modal file chooser over java.nio with path completion; the host calls [choose].
 */
class UniversalFileChooser(private val descriptor: FileChooserDescriptor) : FileChooserDialog {
  override fun choose(project: Project?, vararg toSelect: VirtualFile): Array<VirtualFile> {
    var paths = emptyList<Path>()
    // The modal dialog has to run on the EDT. From another thread, invokeAndWait blocks until the
    // dialog closes, and paths is assigned before it returns.
    if (EventQueue.isDispatchThread()) paths = showAndWait(project, toSelect.firstOrNull())
    else SwingUtilities.invokeAndWait { paths = showAndWait(project, toSelect.firstOrNull()) }
    // Runs only after the dialog has closed.
    return toVirtualFiles(paths).toTypedArray()
  }

  private fun showAndWait(project: Project?, toSelect: VirtualFile?): List<Path> {
    val panel = Panel(descriptor, project)
    val dialog = JDialog(null as Frame?, descriptor.title, true)
    // Stays empty unless OK is pressed, so Cancel and closing the window return no files.
    var chosen = emptyList<Path>()
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    buttons.add(JButton("OK").apply {
      addActionListener {
        chosen = panel.chosenPaths()
        dialog.dispose()
      }
    })
    buttons.add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
    dialog.contentPane.add(panel.component, BorderLayout.CENTER)
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    dialog.setSize(640, 480)
    dialog.setLocationRelativeTo(null)
    // The file's toNioPath is wrapped in a suspend lambda, so the conversion runs inside the
    // launched preselect job and not here.
    panel.preselect(toSelect?.let { file -> suspend { file.toNioPath() } })
    try {
      // Blocks until the modal dialog is disposed.
      dialog.isVisible = true
    }
    finally {
      // Cancels the panel's jobs even if showing the dialog throws.
      panel.dispose()
    }
    return chosen
  }

  internal companion object {
    suspend fun runOnEdt(action: () -> Unit) = withContext(Dispatchers.EDT) { action() }

    suspend fun toVirtualFile(path: Path): VirtualFile? = withContext(Dispatchers.IO, UniversalFileChooserToVirtualFileClosure2(path))

    /** Looks the paths up in parallel, keeping their order and dropping those not found. */
    suspend fun resolveVirtualFiles(paths: List<Path>): List<VirtualFile> =
      coroutineScope(UniversalFileChooserResolveVirtualFilesClosure2(paths))

    /** Blocking; on the EDT, which only waits, the lookups run on the IO dispatcher. */
    fun toVirtualFiles(paths: List<Path>): List<VirtualFile> =
      if (EventQueue.isDispatchThread())
        runBlocking(Dispatchers.IO, UniversalFileChooserToVirtualFilesResolvedClosure(paths))
      else
        runBlocking(block = UniversalFileChooserToVirtualFilesResolvedClosure2(paths))

    /**
     * Accepts only absolute paths. "/tmp" parses, while "foo/bar" and text with invalid path
     * syntax give null.
     */
    private fun parsePath(text: String): Path? =
      try {
        Path.of(text).takeIf { it.isAbsolute }
      }
      catch (e: InvalidPathException) {
        null
      }
  }

  /**
   * The path field with completion above tabs of file views ("Files", and "Project" when there is
   * a project directory). Used on the EDT, except [pathToSelect].
   */
  internal class Panel(val descriptor: FileChooserDescriptor, val project: Project?) {
    /**
     * The SupervisorJob keeps one failed child from cancelling the other jobs. Everything runs on
     * the EDT, so the Swing state is touched from one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
    private val pathField = JTextField()
    /**
     * True while code writes the field, so the document listener does not start completion for
     * that text.
     */
    private var settingText = false
    /** The field was typed in (or completed) since navigation last set it, and no list selection came after. */
    private var pathTyped = false
    private val showHiddenBox = JCheckBox("Show hidden files", descriptor.isShowHiddenFiles)
    private val status = JLabel(" ")
    private val tabs = JTabbedPane()
    private val views = ArrayList<FileView>()
    /**
     * Stays -1 when no Project tab exists.
     */
    private var projectTab = -1
    private val popupList = JList<String>()
    private var popup: Popup? = null
    /**
     * Matches the popup rows only while suggestions are shown and is empty otherwise, so accept
     * falls back to navigation.
     */
    private var popupEntries: List<DirectoryEntry> = emptyList()
    /**
     * The show-hidden setting is read from the check box at each call, and an empty user.home
     * property is passed as null.
     */
    private val completion = NioPathCompletion(
      scope, descriptor.chooseFiles, descriptor.chooseArchives, { showHiddenBox.isSelected }, ::parsePath, {},
      { System.getProperty("user.home")?.takeIf { it.isNotEmpty() } }, ::showCompletionState,
    )

    /** Asks for the new name of a renamed entry; null cancels. */
    internal var newNamePrompt: (JComponent, String) -> String? = { parent, name -> JOptionPane.showInputDialog(parent, "New name:", name) }

    val component: JComponent = JPanel(BorderLayout())

    var preselectRequestId: Int = 0
      private set

    /**
     * Tab indexes equal view indexes, because each view is added to views in the same order as its
     * tab.
     */
    val activeFileView: FileView
      get() = views[tabs.selectedIndex]

    init {
      // The Files view starts with no directory. The preselect started by showAndWait fills it.
      views += FileView(null)
      tabs.addTab("Files", views[0].component)
      // A Project tab is added only when the project's base path parses as absolute. Its index is
      // the tab count before it is added, which is 1.
      project?.basePath?.let(::parsePath)?.let {
        views += FileView(it)
        projectTab = tabs.tabCount
        tabs.addTab("Project", views.last().component)
      }
      pathField.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = typed()
        override fun removeUpdate(e: DocumentEvent) = typed()
        override fun changedUpdate(e: DocumentEvent) = typed()
      })
      pathField.addKeyListener(object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
          when (e.keyCode) {
            // Ctrl+Space asks for completion explicitly. A plain space returns without being
            // consumed, so it is typed.
            KeyEvent.VK_SPACE -> if (e.isControlDown) completion.update(pathField.text, Trigger.SHORTCUT) else return
            KeyEvent.VK_ESCAPE -> completion.dismiss()
            KeyEvent.VK_UP, KeyEvent.VK_DOWN -> {
              val step = if (e.keyCode == KeyEvent.VK_UP) -1 else 1
              // Clamped to the rows. With 3 rows, Down from index 2 stays at 2, and Up from -1
              // gives 0.
              popupList.selectedIndex = (popupList.selectedIndex + step).coerceIn(0, maxOf(popupList.model.size - 1, 0))
            }
            KeyEvent.VK_ENTER -> accept()
            else -> return
          }
          // Only handled keys are consumed, so other keys still reach the field.
          e.consume()
        }
      })
      popupList.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) = accept()
      })
      // Reloads every tab, and refreshes completion only if the popup currently holds suggestions
      // for this text.
      showHiddenBox.addActionListener {
        views.forEach { it.reload() }
        if (completion.hasSuggestionsFor(pathField.text)) completion.update(pathField.text, Trigger.TYPING)
      }
      val south = JPanel(BorderLayout())
      val controls = JPanel(FlowLayout(FlowLayout.LEFT))
      controls.add(showHiddenBox)
      controls.add(JButton(renameAction()))
      south.add(controls, BorderLayout.NORTH)
      south.add(status, BorderLayout.SOUTH)
      component.add(pathField, BorderLayout.NORTH)
      component.add(tabs, BorderLayout.CENTER)
      component.add(south, BorderLayout.SOUTH)
    }

    private fun typed() {
      // Set even while setText runs, which is why navigate clears it only after writing the field.
      pathTyped = true
      if (!settingText) completion.update(pathField.text, Trigger.TYPING)
    }

    private fun setText(text: String) {
      settingText = true
      try {
        pathField.text = text
      }
      finally {
        settingText = false
      }
    }

    /** Completes the selected suggestion, or navigates to the typed path. */
    private fun accept() {
      val text = pathField.text
      val index = popupList.selectedIndex
      if (completion.hasSuggestionsFor(text) && index in popupEntries.indices) {
        // A null edit leaves the text unchanged.
        val edit = completion.complete(text, popupEntries[index]) ?: return
        // Replaces the text from the edit's offset. With "/home/us", offset 6 and "user/", the
        // result is "/home/user/".
        val newText = text.take(edit.offset) + edit.text
        setText(newText)
        // setText suppresses completion, so descending into a directory has to request the next
        // listing explicitly.
        if (edit.descends) completion.update(newText, Trigger.TYPING)
      }
      else {
        // Text that doesn't parse as an absolute path, even after home expansion, does nothing.
        // Otherwise the active tab shows the path with the file selected.
        scope.launch { parsePath(completion.expandHome(text))?.let { navigateToFile(it, true) } }
      }
    }

    private fun showCompletionState(state: State) {
      // The previous popup is always removed first, and popupEntries is reset, so Enter always
      // acts on the current state.
      popup?.hide()
      popup = null
      popupEntries = (state as? State.Suggestions)?.matching.orEmpty()
      val rows = when (state) {
        State.Hidden -> return
        is State.Loading -> listOf(state.progressText ?: "Loading…")
        State.NoResults -> listOf("No matches")
        is State.Failed -> listOf("Error: " + state.error.message)
        is State.Suggestions -> state.matching.map { if (it.isDirectory) it.name + "/" else it.name }
      }
      popupList.setListData(rows.toTypedArray())
      // Preselecting the first suggestion lets Enter complete at once.
      if (state is State.Suggestions) popupList.selectedIndex = 0
      // locationOnScreen throws while the field isn't showing, so in that case the rows are set
      // but no popup appears.
      if (!pathField.isShowing) return
      val at = pathField.locationOnScreen
      popup = PopupFactory.getSharedInstance().getPopup(pathField, JScrollPane(popupList), at.x, at.y + pathField.height).also { it.show() }
    }

    /** Only the newest request is applied. */
    fun preselect(toSelect: (suspend () -> Path?)?) {
      val id = ++preselectRequestId
      scope.launch(block = UniversalFileChooserPanelPreselectClosure(toSelect, this, id))
    }

    /** The nearest existing ancestor-or-self of the requested path, the project or home. Blocking. */
    fun pathToSelect(requested: Path?): Path? {
      val start = requested?.toAbsolutePath()
                  ?: project?.basePath?.let(::parsePath)
                  ?: System.getProperty("user.home")?.let(::parsePath)
                  ?: return null
      // Walks up to the nearest existing path. If /a/b/c.txt is missing and /a exists, /a is
      // returned; if no ancestor exists, the result is null.
      return generateSequence(start) { it.parent }.firstOrNull { Files.exists(it) }
    }

    /**
     * Acts on whichever tab is selected at call time.
     */
    fun navigateToFile(path: Path, select: Boolean) = activeFileView.navigate(path, select)

    fun preselectProjectTab(project: Project?) {
      if (project?.basePath != null && projectTab >= 0) tabs.selectedIndex = projectTab
    }

    fun renameAction(): Action {
      // Resolved at click time, so the rename applies to the tab showing then.
      val fileView: () -> FileView = UniversalFileChooserPanelRenameActionClosure(this)
      return object : AbstractAction("Rename…") {
        override fun actionPerformed(e: ActionEvent?) = fileView().renameSelected()
      }
    }

    /**
     * The typed path when it exists and may be chosen; else the selected entries that may be chosen,
     * or the directory itself when nothing is selected.
     */
    fun chosenPaths(): List<Path> {
      // A root path has no file name, so "" is used, which is never an archive.
      val typed = if (pathTyped) parsePath(pathField.text)?.takeIf { Files.exists(it) && mayChoose(Files.isDirectory(it), it.fileName?.toString() ?: "") } else null
      if (typed != null) return listOf(typed)
      val view = activeFileView
      val directory = view.directory ?: return emptyList()
      val selected = view.selectedEntries
      // With nothing selected, the shown directory is returned only if folders may be chosen.
      if (selected.isEmpty()) return if (descriptor.chooseFolders) listOf(directory) else emptyList()
      // Entries that may not be chosen are dropped. With folders disallowed, selecting a directory
      // and a file returns only the file.
      return selected.filter { mayChoose(it.isDirectory, it.name) }.map { directory.resolve(it.name) }
    }

    private fun mayChoose(isDirectory: Boolean, name: String) =
      if (isDirectory) descriptor.chooseFolders
      else descriptor.chooseFiles || descriptor.chooseArchives && NioFileChooserUtil.isArchive(name)

    fun dispose() {
      // Cancels pending navigation, renaming and completion jobs.
      scope.cancel()
      popup?.hide()
    }

    /** One tab: the entries of a directory. */
    internal inner class FileView(initial: Path?) {
      private val list = JList<DirectoryEntry>()
      /**
       * Only the newest navigation in a tab may finish.
       */
      private var navigation: Job? = null

      val component: JComponent = JScrollPane(list)

      var directory: Path? = null
        private set

      val selectedEntries: List<DirectoryEntry>
        get() = list.selectedValuesList

      init {
        list.selectionMode =
          if (descriptor.chooseMultiple) ListSelectionModel.MULTIPLE_INTERVAL_SELECTION else ListSelectionModel.SINGLE_SELECTION
        list.cellRenderer = object : DefaultListCellRenderer() {
          override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean) =
            super.getListCellRendererComponent(list, (value as DirectoryEntry).let { if (it.isDirectory) it.name + "/" else it.name }, index, selected, focused)
        }
        // Any selection change, including the one navigate makes, means the typed text no longer
        // decides the choice.
        list.addListSelectionListener { pathTyped = false }
        list.addMouseListener(object : MouseAdapter() {
          override fun mouseClicked(e: MouseEvent) {
            if (e.clickCount == 2) openSelected()
          }
        })
        list.addKeyListener(object : KeyAdapter() {
          override fun keyPressed(e: KeyEvent) {
            when (e.keyCode) {
              KeyEvent.VK_ENTER -> openSelected()
              // Nothing happens at the root or before a directory is shown.
              KeyEvent.VK_BACK_SPACE -> directory?.parent?.let { navigate(it, false) }
            }
          }
        })
        initial?.let { navigate(it, false) }
      }

      private fun openSelected() {
        // Opening a file entry does nothing. Only directories are entered.
        val entry = list.selectedValue?.takeIf { it.isDirectory } ?: return
        directory?.let { navigate(it.resolve(entry.name), false) }
      }

      /** Shows the directory of [path], selecting [path] itself if [select] and it is a file. */
      fun navigate(path: Path, select: Boolean) {
        // Cancelling the previous navigation keeps an older, slower listing from overwriting a
        // newer one.
        navigation?.cancel()
        // Read on the EDT before the IO work starts, so the listing uses the setting at call time.
        val showHidden = showHiddenBox.isSelected
        navigation = scope.launch {
          // A file, or a path that doesn't exist, shows its parent. A path with no parent is
          // listed as it is.
          val dir = withContext(Dispatchers.IO) { if (Files.isDirectory(path)) path else path.parent ?: path }
          val entries = try {
            withContext(Dispatchers.IO) { NioFileChooserUtil.listDirectory(dir, descriptor.chooseFiles, descriptor.chooseArchives, showHidden) }
          }
          catch (e: IOException) {
            // On failure, the shown directory and list stay unchanged.
            status.text = "Cannot open $dir: ${e.message}"
            return@launch
          }
          status.text = " "
          directory = dir
          list.setListData(entries.toTypedArray())
          // A name is chosen only when selecting a file. For /tmp/a.txt, dir is /tmp and name is
          // "a.txt"; if that entry is hidden or filtered out, the index is -1.
          val name = if (select && dir != path) path.fileName?.toString() else null
          val index = entries.indexOfFirst { it.name == name }
          if (index >= 0) {
            list.selectedIndex = index
            list.ensureIndexIsVisible(index)
          }
          // Gives "/tmp/a.txt" when the file was found, or "/tmp/" otherwise. The root "/" stays
          // "/" because the suffix is removed before one is added.
          setText(dir.toString().removeSuffix("/") + "/" + (if (index >= 0) name else ""))
          // Must follow setText, since the document listener just set it to true.
          pathTyped = false
          completion.cancel()
        }
      }

      fun reload() {
        directory?.let { navigate(it, false) }
      }

      /** Renames the one selected entry on disk, then shows it selected. */
      fun renameSelected() {
        val dir = directory ?: return
        val entry = selectedEntries.singleOrNull() ?: return
        // A blank or unchanged name, or cancelling the prompt, ends the rename silently.
        val newName = newNamePrompt(list, entry.name)?.takeIf { it.isNotBlank() && it != entry.name } ?: return
        if ('/' in newName) {
          JOptionPane.showMessageDialog(list, "A name cannot contain '/'", "Rename", JOptionPane.ERROR_MESSAGE)
          return
        }
        scope.launch {
          try {
            // Without options, Files.move throws FileAlreadyExistsException, an IOException, if
            // the new name is already taken.
            withContext(Dispatchers.IO) { Files.move(dir.resolve(entry.name), dir.resolve(newName)) }
          }
          catch (e: IOException) {
            JOptionPane.showMessageDialog(list, "Cannot rename ${entry.name}: ${e.message}", "Rename", JOptionPane.ERROR_MESSAGE)
            return@launch
          }
          // Shows the renamed entry selected in the same directory.
          navigate(dir.resolve(newName), true)
        }
      }
    }
  }
}
