// Stand-in for the host IDE's file chooser descriptor: what may be chosen.
package com.intellij.openapi.fileChooser

open class FileChooserDescriptor(
  val chooseFiles: Boolean,
  val chooseFolders: Boolean,
  val chooseArchives: Boolean,
  val chooseMultiple: Boolean,
) {
  var title: String = ""
  var isShowHiddenFiles: Boolean = false
}
