// Stand-in for the host platform's JBSplitter: a panel split in two.
package com.intellij.ui

open class JBSplitter : javax.swing.JPanel()
