// Stand-in for the host platform's ShortcutProvider: an object with its own shortcut.
package com.intellij.openapi.actionSystem

interface ShortcutProvider {
  fun getShortcut(): ShortcutSet?
}
