// Stand-in for the host IDE's project: only its base directory is used.
package com.intellij.openapi.project

interface Project {
  val basePath: String?
}
