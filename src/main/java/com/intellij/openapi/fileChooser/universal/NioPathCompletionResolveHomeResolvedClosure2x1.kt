package com.intellij.openapi.fileChooser.universal

/**
 * The home lookup, run under the loading state.
 */
internal class NioPathCompletionResolveHomeResolvedClosure2x1(
  private val completion: NioPathCompletion,
) : suspend () -> NioPathCompletion.Home {
  /**
   * Only the lookup; the caller shows loading around it.
   */
  override suspend fun invoke(): NioPathCompletion.Home = completion.lookUpHome()
}
