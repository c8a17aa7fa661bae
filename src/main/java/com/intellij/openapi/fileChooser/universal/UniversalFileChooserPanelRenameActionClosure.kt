package com.intellij.openapi.fileChooser.universal

/**
 * Function reference to [UniversalFileChooser.Panel.activeFileView] of the given panel.
 */
internal class UniversalFileChooserPanelRenameActionClosure(private val receiver: UniversalFileChooser.Panel) : () -> UniversalFileChooser.Panel.FileView {
  override fun invoke(): UniversalFileChooser.Panel.FileView = receiver.activeFileView
}
