/*
 * A file name and an optional line; Callable.toString omits a null line.
 */
package org.jetbrains.diogen.analysis.model

class XStackFrameSource(val fileName: String, val line: Int?)
