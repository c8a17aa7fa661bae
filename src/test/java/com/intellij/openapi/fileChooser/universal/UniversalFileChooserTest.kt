/*
 * Tests UniversalFileChooser.Panel, built on the event thread with a Project that only supplies
 * basePath, against a temporary folder. The tests cover turning chosen paths into virtual files,
 * preselecting through suspending suppliers where a newer request replaces an older one, save mode
 * and rename, and a typed path taking priority over the list selection. Asynchronous results are
 * awaited with waitUntil, which polls on the event thread.
 */
package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JTextField
import kotlinx.coroutines.delay
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class UniversalFileChooserTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Lazy, so both files are created only after JUnit has injected dir.
   */
  private val files by lazy {
    listOf("a.txt", "b.txt").map { Files.createFile(dir.resolve(it)) }
  }

  private fun panel(descriptor: FileChooserDescriptor, basePath: String? = null) = onEdt {
    UniversalFileChooser.Panel(descriptor, object : Project {
      override val basePath = basePath
    })
  }

  @Test
  fun `chosen paths become virtual files in order, missing ones dropped`() {
    val paths = listOf(files[1], dir.resolve("missing.txt"), files[0])
    val expected = listOf(files[1].toString(), files[0].toString())
    // Order is kept and a path that does not exist is dropped, both off and on the event thread.
    assertEquals(expected, UniversalFileChooser.toVirtualFiles(paths).map { it.path })
    assertEquals(expected, onEdt { UniversalFileChooser.toVirtualFiles(paths) }.map { it.path })
  }

  @Test
  fun `preselection takes the nearest existing path and drops a stale request`() {
    val panel = panel(FileChooserDescriptor(true, true, false, true), basePath = dir.toString())
    // A missing path falls back to its nearest existing ancestor ("gone/deeper.txt" under dir
    // gives dir), and null falls back to the project base path.
    assertEquals(dir, panel.pathToSelect(dir.resolve("gone/deeper.txt")))
    assertEquals(dir, panel.pathToSelect(null))
    val sub = Files.createDirectory(dir.resolve("sub"))
    onEdt {
      // The first supplier would finish 300 ms after the second; once 600 ms have passed, the view
      // must still show sub, so the older request is dropped and does not override the newer one.
      panel.preselect { delay(300); files[0] }
      panel.preselect { sub }
    }
    Thread.sleep(600)
    waitUntil { panel.activeFileView.directory == sub }
    // With no path given, preselection goes back to the base path and chooses the folder itself.
    onEdt { panel.preselect(null) }
    waitUntil { panel.activeFileView.directory == dir && panel.chosenPaths() == listOf(dir) }
  }

  @Test
  fun `save mode opens an existing file's folder, and rename renames on disk`() {
    val panel = panel(FileSaverDescriptor("Save"))
    // In save mode, preselecting an existing file opens its folder but selects no entry.
    onEdt { panel.preselect { files[1] } }
    waitUntil { panel.activeFileView.directory == dir }
    assertTrue(panel.activeFileView.selectedEntries.isEmpty())

    onEdt { panel.navigateToFile(files[0], true) }
    waitUntil { panel.chosenPaths() == listOf(files[0]) }
    // The prompt stub returns "renamed-" plus the old name, so renaming a.txt should move it on
    // disk to renamed-a.txt, and the selection follows the new name.
    panel.newNamePrompt = { _, name -> "renamed-$name" }
    onEdt { panel.renameAction().actionPerformed(null) }
    waitUntil { panel.chosenPaths() == listOf(dir.resolve("renamed-a.txt")) }
    assertTrue(Files.notExists(files[0]))
  }

  @Test
  fun `a typed existing path is chosen over the list, a missing one is not`() {
    val panel = panel(FileChooserDescriptor(true, false, false, true))
    onEdt { panel.navigateToFile(files[0], true) }
    waitUntil { panel.chosenPaths() == listOf(files[0]) }
    val field = panel.component.components.filterIsInstance<JTextField>().single()
    onEdt { field.text = files[1].toString() }
    // A typed path that exists takes priority over the list selection; a missing one leaves
    // files[0], the list selection, as the result.
    assertEquals(listOf(files[1]), onEdt { panel.chosenPaths() })
    onEdt { field.text = dir.resolve("missing.txt").toString() }
    assertEquals(listOf(files[0]), onEdt { panel.chosenPaths() })
  }
}
