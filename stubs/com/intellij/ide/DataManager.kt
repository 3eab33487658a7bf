// Stand-in for the host platform's DataManager: the data context of a component (it knows only the component).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import java.awt.Component

class DataManager {
  /**
   * Answers only the context component, while the platform asks data providers up the component
   * tree.
   */
  fun getDataContext(component: Component): DataContext = object : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getData(key: DataKey<T>): T? = if (key == PlatformCoreDataKeys.CONTEXT_COMPONENT) component as T else null
  }

  companion object {
    private val instance = DataManager()
    @JvmStatic fun getInstance() = instance
  }
}
