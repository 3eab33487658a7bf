// Stand-in for the host's text shown by an empty component.
package com.intellij.util.ui

class StatusText {
  var text: String = ""
}
