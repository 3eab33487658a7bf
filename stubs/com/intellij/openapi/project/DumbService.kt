// Stand-in for the host platform's DumbService: whether indexes are ready (always, here).
package com.intellij.openapi.project

class DumbService {
  fun isUsableInCurrentContext(action: Any): Boolean = true

  companion object {
    private val instance = DumbService()
    @JvmStatic fun getInstance(project: Project) = instance
  }
}
