/*
 * Lets a caller step through highlighted ranges: read the start, end, keys and current item,
 * advance until atEnd is true, and dispose the iterator when finished.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.TextAttributesKey

/** Walks highlighted ranges in order of their start; the caller disposes it when done. */
interface THighlighterIterator<T> : Disposable {
  val start: Int
  val end: Int
  val textAttributesKeys: Array<TextAttributesKey>?
  fun atEnd(): Boolean
  fun getCurrent(): T
  fun advance()
}
