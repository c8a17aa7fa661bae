/*
 * Builds a small Swing window whose two buttons open UniversalFileChooser, once to pick files and
 * folders and once as a save dialog, and shows the chosen paths in a text area and on standard
 * output. Both buttons share one descriptor and one project whose base path is the working
 * directory. With --from-main-thread the chooser runs once from the main thread instead, and the
 * process exits before any window is built.
 */
package examples

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.universal.UniversalFileChooser
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import java.awt.BorderLayout
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.system.exitProcess

/**
 * Does the host's part for the file chooser: a window whose Choose… and Save as… buttons open it
 * and print the chosen files. With `--from-main-thread` it chooses once from the main thread.
 */
fun main(args: Array<String>) {
  val descriptor = FileChooserDescriptor(chooseFiles = true, chooseFolders = true, chooseArchives = true, chooseMultiple = true)
    .apply { title = "Choose Files" }
  // basePath is read once, when this object is created, from the user.dir system property.
  val project = object : Project {
    override val basePath: String? = System.getProperty("user.dir")
  }
  if ("--from-main-thread" in args) {
    UniversalFileChooser(descriptor).choose(project).forEach { println(it.path) }
    exitProcess(0)
  }
  SwingUtilities.invokeLater {
    val output = JTextArea(10, 60)
    fun show(paths: List<String>) {
      output.text = paths.joinToString("\n")
      println("Chosen: $paths")
    }
    val choose = JButton("Choose…")
    choose.addActionListener { show(UniversalFileChooser(descriptor).choose(project).map { it.path }) }
    val saveAs = JButton("Save as…")
    saveAs.addActionListener {
      // The relative path is resolved against the working directory, and the file found there is
      // passed to choose as the existing file.
      val existing = VfsUtil.findFile(Path.of("pom.xml"), true)!!
      show(UniversalFileChooser(FileSaverDescriptor("Save As")).choose(project, existing).map { it.path })
    }
    val frame = JFrame("Host")
    frame.contentPane.add(JPanel().apply { add(choose); add(saveAs) }, BorderLayout.NORTH)
    frame.contentPane.add(JScrollPane(output), BorderLayout.CENTER)
    frame.defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    frame.pack()
    frame.isVisible = true
  }
}
