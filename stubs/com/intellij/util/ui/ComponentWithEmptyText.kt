// Stand-in for the host's interface of components that show a text while empty.
package com.intellij.util.ui

interface ComponentWithEmptyText {
  val emptyText: StatusText
}
