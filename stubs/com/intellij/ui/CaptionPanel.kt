// Stand-in for the host platform's CaptionPanel: the caption strip of a popup.
package com.intellij.ui

open class CaptionPanel : javax.swing.JPanel()
