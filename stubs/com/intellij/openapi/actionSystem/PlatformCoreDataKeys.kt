// Stand-in for the host platform's PlatformCoreDataKeys: the core keys of a DataContext.
package com.intellij.openapi.actionSystem

import java.awt.Component

object PlatformCoreDataKeys {
  @JvmField val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
}
