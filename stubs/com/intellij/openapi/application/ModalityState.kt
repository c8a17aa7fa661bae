// Stand-in for the host IDE's modality state: the modal dialogs showing when it was taken.
package com.intellij.openapi.application

import java.awt.Dialog
import java.awt.Window
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor(val modalDialogs: List<Dialog>) : AbstractCoroutineContextElement(ModalityState) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    fun current(): ModalityState =
      ModalityState(Window.getWindows().filterIsInstance<Dialog>().filter { it.isModal && it.isShowing })
  }
}

fun ModalityState.asContextElement(): CoroutineContext = this
