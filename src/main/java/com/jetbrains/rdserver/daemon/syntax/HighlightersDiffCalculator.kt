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
  new: THighlighterIterator<TNew>
): Pair<List<TOld>, List<TNew>> {
  val onlyInOld = mutableListOf<TOld>()
  val onlyInNew = mutableListOf<TNew>()

  while (!(old.atEnd() && new.atEnd())) {
    // old ranges starting before the current new range have no counterpart
    while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
      onlyInOld.add(old.getCurrent())
      old.advance()
    }
    // new ranges starting before the current old range have no counterpart
    while (!new.atEnd() && (old.atEnd() || old.start > new.start)) {
      onlyInNew.add(new.getCurrent())
      new.advance()
    }
    if (old.atEnd() || new.atEnd() || old.start != new.start) continue

    if (old.start != new.start ||
        old.end != new.end ||
        !old.textAttributesKeys.contentEquals(new.textAttributesKeys)) {
      onlyInOld.add(old.getCurrent())
      onlyInNew.add(new.getCurrent())
    }
    new.advance()
    old.advance()
  }

  assert(old.atEnd() && new.atEnd())
  return Pair(onlyInOld, onlyInNew)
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
