/*
 * Holds a finished freeze report: headline, ordered thread stack traces, optional detail.
 */
package org.jetbrains.diogen.analysis.freeze

class FreezeMessageResult(
  @JvmField val message: String,
  @JvmField val threads: List<String>,
  @JvmField val additionalMessage: String? = null,
)
