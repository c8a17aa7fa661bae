package com.intellij.openapi.fileChooser.universal

/**
 * Function reference to [UniversalFileChooser.Panel.activeFileView] of the given panel.
 */
internal class UniversalFileChooserPanelRenameActionClosure(private val receiver: Any) : () -> UniversalFileChooser.Panel.FileView {
  /**
   * The receiver is stored as Any, so a non-Panel receiver fails here with a ClassCastException at
   * call time.
   */
  override fun invoke(): UniversalFileChooser.Panel.FileView = (receiver as UniversalFileChooser.Panel).activeFileView
}
