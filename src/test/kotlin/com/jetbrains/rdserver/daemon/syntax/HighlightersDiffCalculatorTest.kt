/*
 * Covers calculateDiff, which compares two highlighter iterators and returns the items found only
 * in the old one paired with those only in the new one, and toList, which must dispose its
 * iterator even when a read fails. Ranges is a test iterator over strings of the form
 * start-end:key, parsed on each access, that throws when reading the item at failAt.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class HighlightersDiffCalculatorTest {
  /** Ranges "start-end:key"; fails on reading the item at [failAt]. */
  private class Ranges(vararg ranges: String, val failAt: Int = -1) : THighlighterIterator<String> {
    private val items = ranges.toList()
    private var i = 0
    var disposed = false
    /**
     * "3-10:A" splits on both separators into 3, 10 and A.
     */
    private val parts get() = items[i].split('-', ':')
    override val start get() = parts[0].toInt()
    override val end get() = parts[1].toInt()
    override val textAttributesKeys get() = arrayOf(TextAttributesKey.createTextAttributesKey(parts[2]))
    override fun atEnd() = i >= items.size
    /**
     * The default failAt of -1 matches no index, so reads only fail when a test asks.
     */
    override fun getCurrent() = if (i == failAt) error("broken") else items[i]
    override fun advance() { i++ }
    override fun dispose() { disposed = true }
  }

  @Test
  fun `gives the ranges only in the old and only in the new sequence`() {
    val diff = calculateDiff(Ranges("0-2:A", "3-5:A", "6-8:A"), Ranges("0-2:A", "4-5:A", "6-8:A"))
    assertEquals(listOf("3-5:A") to listOf("4-5:A"), diff)
    assertEquals(emptyList<String>() to listOf("3-10:A"), calculateDiff(Ranges("5-8:A"), Ranges("3-10:A", "5-8:A")))
    // Shifted bounds make ranges differ even with equal keys: 0-2:A and 2-4:B against 0-1:A and
    // 1-4:B, while the shared 4-5:C drops out.
    assertEquals(listOf("0-2:A", "2-4:B") to listOf("0-1:A", "1-4:B"),
      calculateDiff(Ranges("0-2:A", "2-4:B", "4-5:C"), Ranges("0-1:A", "1-4:B", "4-5:C")))
  }

  @Test
  fun `keys count, empty sides, and toList disposes`() {
    // Equal bounds with different keys still count as different.
    assertEquals(listOf("0-2:A") to listOf("0-2:B"), calculateDiff(Ranges("0-2:A"), Ranges("0-2:B")))
    assertEquals(listOf("0-2:A", "3-4:A") to emptyList<String>(), calculateDiff(Ranges("0-2:A", "3-4:A"), Ranges()))
    assertEquals(emptyList<String>() to listOf("0-2:A"), calculateDiff(Ranges(), Ranges("0-2:A")))
    val ranges = Ranges("0-1:A", "2-3:A")
    assertEquals(listOf("0-1:A", "2-3:A"), ranges.toList())
    assertTrue(ranges.disposed)
    val broken = Ranges("0-1:A", "2-3:A", failAt = 1)
    assertThrows(IllegalStateException::class.java) { broken.toList() }
    // Disposal must happen even though getCurrent throws on the second item.
    assertTrue(broken.disposed)
  }
}
