// Stand-in for the host platform's VisualPosition: a line and column as shown (no folding here).
package com.intellij.openapi.editor

data class VisualPosition(@JvmField val line: Int, @JvmField val column: Int)
