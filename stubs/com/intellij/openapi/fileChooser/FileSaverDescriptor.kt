// Stand-in for the host IDE's save dialog descriptor.
package com.intellij.openapi.fileChooser

class FileSaverDescriptor(title: String) : FileChooserDescriptor(true, false, false, false) {
  init {
    this.title = title
  }
}
