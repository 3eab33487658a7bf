// Stand-in for the host platform's LogicalPosition: a line and column in a document.
package com.intellij.openapi.editor

data class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int, @JvmField val leansForward: Boolean = false)
