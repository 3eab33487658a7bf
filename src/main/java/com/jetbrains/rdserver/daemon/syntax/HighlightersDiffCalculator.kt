package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

/**
 * Calculates difference between two sequences of ranges:
 * returns the items that are only in the first sequence and the items that are only in the second one.
 *
 * Two ranges are considered equal if they have the same start, end and text attributes keys.
 */
fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>,
  iterator: THighlighterIterator<TNew>
): Pair<List<TOld>, List<TNew>> {
  val insertions = mutableListOf<TOld>()
  val removals = mutableListOf<TNew>()

  while (!(old.atEnd() && iterator.atEnd())) {
    // old ranges starting before the current new range have no counterpart
    while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
      insertions.add(old.getCurrent())
      old.advance()
    }
    // new ranges starting before the current old range have no counterpart
    while (!iterator.atEnd() && (old.atEnd() || old.start > iterator.start)) {
      removals.add(iterator.getCurrent())
      iterator.advance()
    }
    if (old.atEnd() || iterator.atEnd()) continue

    if (old.start != iterator.start ||
        old.end != iterator.end ||
        !old.textAttributesKeys.contentEquals(iterator.textAttributesKeys)) {
      insertions.add(old.getCurrent())
      removals.add(iterator.getCurrent())
    }
    iterator.advance()
    old.advance()
  }

  assert(old.atEnd() && iterator.atEnd())
  return Pair(insertions, removals)
}

fun <T> THighlighterIterator<T>.toList(): List<T> {
  val result = mutableListOf<T>()
  try {
    while (!atEnd()) {
      result.add(getCurrent())
      advance()
    }
  }
  catch (t: Throwable) {
    dispose()
    throw t
  }
  dispose()
  return result
}

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()
