/*
 * Decides which Swing components of a Lux-rendered window get converted into backend control
 * models, then binds them. accept filters components by type and by window context, and bind
 * converts an accepted component under a lifetime. bind also stops its editors from painting
 * locally until that lifetime ends, and returns the component that hosts the result. The companion
 * object holds the logger and the string tables that decodeString lazily turns into log message
 * text.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {
  override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
    // The RemoteTransferUIManager check runs before any type check, so such a component is
    // accepted with ACCEPT_SKIP_SUBTREE whatever its type. JBCefBrowser.MyPanel is accepted with
    // no further condition.
    return if (RemoteTransferUIManager.isWellBeControlizable(component)) LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    else when (component) {
      is ConsoleViewImpl -> if (shouldAcceptComponent(component)) {
        LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
      }
      else LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
      is EditorComponentImpl -> if (shouldAcceptEditor(component, adapter)) {
        LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
      }
      else LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
      is JBCefBrowser.MyPanel -> LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
      else -> LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
    }
  }

  /**
   * Any single failing check rejects the editor: forbidden by the manager, a DIFF editor, a
   * settings window, a modal window chain, or an enclosing JScrollPane.
   */
  private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
    val editor = component.editor
    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) return false
    if (editor.editorKind == EditorKind.DIFF) return false
    val window = adapter.window
    // This counts as a settings window only when the root pane's client property equals exactly
    // true. A null rootPane or a missing property leaves it false.
    val isSettingsWindow = window is RootPaneContainer &&
                           window.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
    if (isSettingsWindow) return false
    if (isWindowOrItsAncestorModal(adapter.window)) return false
    if (isInsideScrollPane(component.editor.component)) return false
    return true
  }

  private fun shouldAcceptComponent(component: JComponent): Boolean {
    return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
  }

  /**
   * Walks the parent chain starting at the editor's outer component and succeeds on the first
   * JScrollPane found.
   */
  private fun isInsideScrollPane(component: Component) =
    TreeTraverse.pathToRoot(component) { it.parent }.any { it is JScrollPane }

  override fun bind(
    lifetime: Lifetime,
    component: JComponent,
    adapter: LuxComponentAdapter,
  ): LuxBackendLocalBinder.BindingInfo? {
    // Without a session nothing is converted or suppressed. The error is logged with the adapter
    // appended, and bind returns null.
    val session = adapter.session ?: run {
      logger.error(decodeString(1969588890 - 23045, -1969588890 + 11455, 36148770152342L.toInt()) + adapter)
      return null
    }
    // The model is built in the LUX conversion context and tied to the same lifetime as the
    // painting suppression.
    val be = component.toBeModel(TrackOptions(session, context = BeConversionContext.LUX), lifetime)
    suppressPainting(component, lifetime)
    return LuxBackendLocalBinder.BindingInfo(
      LxLocalBeControl(be),
      getHostComponent(component),
    )
  }

  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    when (component) {
      is EditorComponentImpl -> suppressEditorPainting(component.editor, lifetime)
      is LanguageConsoleImpl -> {
        // A language console has two editors, and both are suppressed. This branch comes before
        // the ConsoleViewImpl branch, so a component matching both takes this one.
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
        suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
      }
      is ConsoleViewImpl -> suppressEditorPainting(component.editor as EditorImpl, lifetime)
      is JBCefBrowser.MyPanel -> {
        // Do nothing, since there's no editor here.
      }
      else -> logger.warn(decodeString(-2112455190 - 50821, 2112455190 + 38827, 86451214227562L.toInt()) + component)
    }
  }

  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    // bracketIfAlive runs the opening action only if the lifetime is still alive, and runs the
    // closing action when it terminates. Painting is therefore re-enabled exactly once per
    // successful suppression.
    lifetime.bracketIfAlive(
      { editor.suppressPainting(true) },
      { editor.suppressPainting(false) },
    )
  }

  /**
   * For an editor, the host is its scroll pane rather than the content component that was
   * accepted.
   */
  private fun getHostComponent(component: JComponent): JComponent =
    when (component) {
      is EditorComponentImpl -> component.editor.scrollPane
      else -> component
    }

  /**
   * Recurses up the owner chain and returns true at the first modal Dialog. It stops with false
   * when owner is null.
   */
  private fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) {
      return true
    }
    val owner = window.owner
    return owner != null && isWindowOrItsAncestorModal(owner)
  }

  companion object {
    // Per-position XOR mask applied while unpacking the string table.
    private val STRING_MASK = intArrayOf(124, 40, 30, 37, 1, 17, 78)

    // Key offset chosen by the first character of an encoded string.
    private val DECODE_TABLE = intArrayOf(
      242, 52, 71, 35, 8, 49, 55, 239, 211, 46, 182, 162, 217, 244, 197, 99,
      137, 172, 223, 38, 234, 193, 222, 150, 130, 70, 79, 93, 200, 11, 98, 21,
      75, 127, 104, 171, 202, 245, 28, 248, 23, 254, 133, 33, 196, 221, 140, 237,
      96, 230, 152, 138, 90, 59, 77, 134, 249, 50, 40, 114, 246, 207, 36, 65,
      238, 87, 119, 170, 236, 122, 9, 60, 56, 123, 164, 89, 151, 110, 95, 4,
      117, 146, 201, 212, 229, 124, 37, 227, 5, 252, 209, 48, 143, 26, 142, 12,
      186, 13, 108, 184, 208, 17, 181, 107, 145, 251, 25, 58, 16, 67, 198, 66,
      173, 158, 233, 148, 232, 191, 179, 15, 103, 220, 149, 214, 141, 118, 112, 30,
      210, 101, 115, 224, 91, 168, 19, 255, 235, 113, 14, 176, 92, 83, 86, 102,
      7, 62, 72, 125, 43, 194, 120, 250, 6, 84, 213, 68, 188, 154, 185, 74,
      159, 97, 57, 153, 178, 109, 32, 128, 18, 167, 174, 94, 111, 190, 206, 139,
      29, 41, 47, 53, 82, 69, 163, 225, 216, 183, 44, 121, 144, 81, 189, 180,
      76, 218, 51, 88, 132, 34, 135, 160, 187, 10, 27, 105, 64, 126, 177, 253,
      24, 205, 39, 2, 219, 106, 204, 165, 161, 192, 155, 78, 169, 85, 20, 73,
      203, 80, 3, 175, 228, 243, 147, 195, 199, 129, 22, 231, 136, 1, 166, 45,
      247, 226, 215, 61, 42, 241, 157, 116, 54, 156, 31, 240, 131, 63, 100, 0,
    )

    /**
     * Filled once when the companion object initializes. decodedStrings has the same 15 slots and
     * caches each decoded entry.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(15)

    private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(15)
      var count = 0

      // Each packed string holds length-prefixed chunks; the first chunk length is given.
      fun unpack(packed: String, firstLength: Int, key: Int) {
        var length = firstLength
        var start = 0
        while (true) {
          val chars = packed.substring(start, start + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (key xor STRING_MASK[j % 7])).toChar()
          }
          // count is shared by both unpack calls, so the second call's strings follow the first
          // call's in the array.
          strings[count++] = String(chars).intern()
          start += length
          if (start >= packed.length) break
          // The character right after a chunk gives the next chunk's length, and it is skipped
          // before that chunk is read.
          length = packed[start].code
          start++
        }
      }

      unpack("", 14, 3)
      unpack("", 2, 29)
      return strings
    }

    private fun decodeString(i: Int, i1: Int, i2: Int): String {
      // Only the low 16 bits of the XOR pick the slot. The decoded string is computed on the first
      // request and served from decodedStrings afterwards.
      val index = (i xor i2 xor 0xffffaf04.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character selects the offset that is subtracted from
        // both keys.
        val offset = DECODE_TABLE[chars[0].code and 0xff]
        val seed = i1 xor i2
        // The even key comes from the low byte of the seed and the odd key from its second byte.
        // Negative results wrap into 0..255; for example, 10 - 30 = -20 becomes 236.
        var evenKey = (seed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and XORed with the decoded character.
            // For example, key 8 rotates to 1, and with character 65 the next key is 64.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
