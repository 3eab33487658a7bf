// Stand-in for the host platform's CaretModel: the caret offset of an editor.
package com.intellij.openapi.editor

class CaretModel(private val document: Document) {
  var offset: Int = 0
    private set

  fun moveToOffset(offset: Int) { this.offset = offset.coerceIn(0, document.textLength) }
}
