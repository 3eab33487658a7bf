/*
 * Turns a Swing new-item popup panel into a remote UI control tree. It walks the panel's Swing
 * children depth first, converts each one to a model control, and searches the resulting controls
 * for the first text box and the first tree grid. Enter in the text box always runs the panel's
 * apply action. When the grid has two or more rows, the text box and grid are stacked, up and down
 * keys move the grid selection with wrap-around, and a double-click also applies. The companion
 * object resolves text from packed tables on demand and caches each result by index.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
  override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Each Swing component is converted separately and the descendants of each converted model are
    // flattened. This lets the text box and grid be found however deeply they are nested.
    val children = TreeTraverse.descendantsDfs(component) { it.components.filterIsInstance<JComponent>().asSequence() }
      .map { it.toBeModel(trackOptions, lifetime).descendants() }
      .flatten()
    val textBox = children.filterIsInstance<BeTextBox>().firstOrNull()
    // This only happens when a text box was found; the null-safe calls skip it otherwise.
    textBox?.validationStyle?.set(ValidationStyle.InnerBorder)
    val list = children.filterIsInstance<BeTreeGrid>().firstOrNull()
    // The Enter handler calls applyAction with a null argument. The wrapper it returns is the
    // control that gets placed in the result.
    val textBoxBehaviorWrapper = textBox?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
      component.applyAction.consume(null)
    }

    // Without a list of more than one item only the text box is shown
    if (list == null || list.fakeRoot.children.isEmpty() || list.fakeRoot.children.size == 1) {
      // If no text box exists either, a single label with a bundle message is returned instead.
      return textBoxBehaviorWrapper ?: label(SplitBackendBundle.message(decodeString(-877454075, -877431107, 74070128538861L.toInt())))
    }

    // The grid has at least two rows here. Without a text box there is nothing to steer it from,
    // so the plain grid is returned without the double-click handler.
    if (textBoxBehaviorWrapper == null) {
      return list
    }

    // This keeps the row selected by the arrow keys scrolled into view.
    list.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)

    // The rows are captured once. Rows added to the grid afterwards are not seen by the key
    // handlers.
    val listItems = list
      .descendantsOfType(BeTreeGridLine::class.java)
      .toList()

    // Up and down keys in the text box move the selection in the list
    textBoxBehaviorWrapper
      .withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
        moveUpAction(listItems)
      }
      .withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
        moveDownAction(listItems)
      }
    val listBehaviorWrapper = list.withDoubleClick(lifetime) {
      component.applyAction.consume(null)
    }

    // The text box row sits above the list row.
    return verticalGrid {
      row { textBoxBehaviorWrapper }
      row { listBehaviorWrapper }
    }
  }

  /**
   * Finds the first selected row and selects the one before it, wrapping from the top to the
   * bottom. With 3 rows and row 0 selected, row 2 becomes selected. If nothing is selected,
   * nothing changes.
   */
  private fun moveUpAction(listItems: List<BeTreeGridLine>) {
    val selectedIndex = (0 until listItems.size).find { listItems[it].isSelected.value } ?: return
    listItems[selectedIndex].isSelected.value = false

    val newSelectedIndex = if (selectedIndex == 0) listItems.size - 1 else selectedIndex - 1
    listItems[newSelectedIndex].isSelected.value = true
  }

  /**
   * Mirror of moveUpAction, wrapping from the bottom to the top. With 3 rows and row 2 selected,
   * row 0 becomes selected. If nothing is selected, nothing changes.
   */
  private fun moveDownAction(listItems: List<BeTreeGridLine>) {
    val selectedIndex = (0 until listItems.size).find { listItems[it].isSelected.value } ?: return
    listItems[selectedIndex].isSelected.value = false

    val newSelectedIndex = if (selectedIndex == listItems.size - 1) 0 else selectedIndex + 1
    listItems[newSelectedIndex].isSelected.value = true
  }

  companion object {
    private val SUBSTITUTION = intArrayOf(
      0xC5, 0xD2, 0xAB, 0xD4, 0x74, 0xFA, 0xCC, 0xF2, 0xB5, 0x46, 0x9E, 0x92, 0x12, 0xA2, 0xC2, 0xC4,
      0x3E, 0xE8, 0xDA, 0x6B, 0x2D, 0xE9, 0x9D, 0x30, 0x63, 0xAC, 0xE4, 0xCB, 0x83, 0xAF, 0x3B, 0x3D,
      0x8C, 0x77, 0x54, 0x55, 0x15, 0xB8, 0xF0, 0x09, 0x76, 0x85, 0x36, 0x07, 0xC3, 0xA9, 0x44, 0x73,
      0xEA, 0xFB, 0xDF, 0x1F, 0xA4, 0x50, 0x52, 0xCD, 0x4B, 0x59, 0x5D, 0x6A, 0xDD, 0xBC, 0x2F, 0x6D,
      0x08, 0x20, 0x25, 0x34, 0xD5, 0xE6, 0x5B, 0x1E, 0x42, 0x9C, 0xA1, 0x5A, 0xC1, 0xE7, 0xAA, 0x82,
      0xB3, 0x90, 0xF7, 0x4E, 0x62, 0x05, 0x81, 0xEC, 0xCF, 0x31, 0x11, 0x3A, 0x0A, 0xF9, 0x98, 0x41,
      0x0C, 0x65, 0x1B, 0x56, 0x7D, 0x32, 0x47, 0x7A, 0x93, 0xF1, 0x86, 0xE2, 0x7E, 0xA7, 0xFC, 0x58,
      0xFE, 0x51, 0xBB, 0xE5, 0xEB, 0x64, 0x8E, 0xDB, 0x71, 0x95, 0x80, 0x02, 0x66, 0x04, 0x4D, 0x01,
      0xF4, 0xDE, 0x68, 0xA5, 0xC6, 0x26, 0xD3, 0xC8, 0x0B, 0x00, 0x57, 0x3C, 0x5E, 0x69, 0x94, 0x9F,
      0x99, 0x5F, 0xF6, 0x2E, 0xD7, 0xF8, 0xCE, 0x28, 0x7C, 0x75, 0x18, 0x2B, 0xBE, 0x39, 0x24, 0x70,
      0x6C, 0xB9, 0xD6, 0x48, 0x13, 0x8D, 0xE3, 0xD9, 0x45, 0xFF, 0xBD, 0xF5, 0x0E, 0xB6, 0x21, 0x03,
      0x4A, 0x0F, 0x6F, 0xA0, 0x29, 0x49, 0xB4, 0xB1, 0x53, 0x61, 0xB0, 0x79, 0x1A, 0x60, 0xA3, 0x67,
      0xAD, 0xD1, 0x8A, 0x33, 0x91, 0x1D, 0x1C, 0x22, 0xE0, 0xC7, 0xFD, 0x38, 0xC9, 0x72, 0x5C, 0x0D,
      0x4C, 0x35, 0x87, 0x88, 0x96, 0xEE, 0x10, 0xD0, 0x43, 0xA8, 0x8B, 0xEF, 0x27, 0x7B, 0xD8, 0x23,
      0xED, 0xE1, 0x37, 0x06, 0xB2, 0xBF, 0x4F, 0xF3, 0x7F, 0x14, 0x2C, 0x17, 0x3F, 0x9A, 0x16, 0x89,
      0x78, 0x2A, 0x8F, 0xBA, 0x40, 0x19, 0x9B, 0xC0, 0xB7, 0xDC, 0xA6, 0x6E, 0xCA, 0xAE, 0x97, 0x84
    )

    private val CHUNK_MASKS = intArrayOf(86, 93, 122, 60, 25, 87, 73)

    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // The table holds 11 entries. The second call starts at the index where the first one
      // stopped, so the two runs fill consecutive slots.
      val strings = arrayOfNulls<String>(11)
      val count = unpackStrings("", 9, 24, strings, 0)
      unpackStrings("", 2, 127, strings, count)
      encodedStrings = strings
      // This cache has the same size as the encoded table, and decodeString fills it lazily.
      decodedStrings = arrayOfNulls(11)
    }

    // Splits a packed blob into length-prefixed chunks and stores each unmasked chunk
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        target[count++] = decodeChunk(blob.substring(pos, pos + length), key)
        pos += length
        if (pos >= blob.length) {
          return count
        }
        length = blob[pos].code
        pos++
      }
    }

    /**
     * The chunk must be non-empty, because the do-while touches index 0 before checking the size.
     * The mask repeats every 7 characters, so characters 0 and 7 use the same CHUNK_MASKS entry.
     */
    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var idx = 0
      do {
        chars[idx] = (chars[idx].code xor (key xor CHUNK_MASKS[idx % 7])).toChar()
        idx++
      } while (idx < chars.size)
      return String(chars).intern()
    }

    private fun decodeString(id: Int, keyFirst: Int, keySecond: Int): String {
      // Only the low 16 bits select the slot, so the result must fall inside the 11-entry table.
      val i = (id xor keySecond xor 0x29ec) and 0xffff
      if (decodedStrings[i] == null) {
        val chars: CharArray = encodedStrings[i]!!.toCharArray()
        // Retrieve 'seed' from the first char
        val seed = SUBSTITUTION[chars[0].code and 0xFF]
        val mixedKey = keyFirst xor keySecond
        // The subtraction wraps modulo 256. For example, a low byte of 10 and a seed of 20 give
        // -10, which becomes 246.
        var maskedSeed0 = (mixedKey and 0xFF) - seed
        if (maskedSeed0 < 0) {
          maskedSeed0 += 256
        }
        var maskedSeed1 = ((mixedKey and 0xFFFF) ushr 8) - seed
        if (maskedSeed1 < 0) {
          maskedSeed1 += 256
        }

        // Even and odd positions use two independent running keys. After each character, its key
        // is rotated right by 3 within 8 bits and XORed with the decoded character. For example,
        // key 0x01 rotates to 0x20 before the XOR, so each output depends on the characters before
        // it at the same parity.
        for (idx in chars.indices) {
          if (idx % 2 == 0) {
            chars[idx] = (chars[idx].code xor maskedSeed0).toChar()
            maskedSeed0 = (((maskedSeed0 ushr 3) or (maskedSeed0 shl 5)) xor chars[idx].code) and 0xFF
          }
          else {
            chars[idx] = (chars[idx].code xor maskedSeed1).toChar()
            maskedSeed1 = (((maskedSeed1 ushr 3) or (maskedSeed1 shl 5)) xor chars[idx].code) and 0xFF
          }
        }
        // Caching means each index is decoded only once, and later calls return the stored
        // interned string.
        decodedStrings[i] = String(chars).intern()
      }
      return decodedStrings[i]!!
    }
  }
}
