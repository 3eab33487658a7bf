// Stand-in for the host platform's JBCefBrowser: an embedded browser shown in its own panel.
package com.intellij.ui.jcef

import javax.swing.JPanel

class JBCefBrowser {
  class MyPanel : JPanel()
}
