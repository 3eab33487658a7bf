// Stand-in for the host platform's JBScrollPane.
package com.intellij.ui.components

open class JBScrollPane : javax.swing.JScrollPane()
