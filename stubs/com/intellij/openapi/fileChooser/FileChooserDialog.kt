// Stand-in for the host IDE's file chooser dialog interface, which the host calls.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileChooserDialog {
  fun choose(project: Project?, vararg toSelect: VirtualFile): Array<VirtualFile>
}
