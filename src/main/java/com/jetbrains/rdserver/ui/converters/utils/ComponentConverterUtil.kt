/*
 * Converts Swing component state into the remote UI model. It copies visibility, enabled, focus
 * and tooltip onto a BeControl, turns borders and insets into margins or titled borders, and
 * carries size constraints only in popup and tree-grid contexts. It also sets label or rich text
 * after handling mnemonics. The control-building helpers return a BeControl so callers can chain
 * withBorder, withMargin and withSizeConstraints. The file also dispatches synthetic clicks and
 * detects modal-like windows, and it reads some string constants through decodeString, which
 * depends on the table that the init block fills.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource
import org.jetbrains.annotations.Nls

internal object ComponentConverterUtil {
    /**
     * Copies the four basic state values from the Swing component; a hidden component is reported
     * as invisibleState, so the caller picks which non-visible ControlVisibility applies.
     */
    fun BeControl.initDefaultProperties(
        component: JComponent,
        invisibleState: ControlVisibility = ControlVisibility.Hidden,
    ) {
        this.visible.set(component.getControlVisibility(invisibleState))
        this.enabled.set(component.isEnabled)
        this.focusable.set(component.isFocusable)
        this.tooltip.set(component.toolTipText)
    }

    fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden): ControlVisibility {
        return if (this.isVisible) ControlVisibility.Visible else invisibleState
    }

    /**
     * Only all four sides equal to zero count as empty; negative insets are treated as a real
     * margin.
     */
    fun Insets.isEmpty(): Boolean {
        return this.left == 0 && this.top == 0 && this.right == 0 && this.bottom == 0
    }

    fun BeControl.withMargin(insets: Insets): BeControl {
        if (insets.isEmpty()) return this

        // JBInsets hold scaled values, so each side goes through BeUtil.descale first; plain
        // Insets are passed through unchanged.
        val margin: BeMargin = if (insets is JBInsets) {
            BeMarginsBuilder.margin(
                BeUtil.descale(insets.left),
                BeUtil.descale(insets.top),
                BeUtil.descale(insets.right),
                BeUtil.descale(insets.bottom)
            )
        }
        else {
            BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom)
        }

        return this.withMargin(margin)
    }

    /**
     * Unlike withMargin, this neither descales nor skips empty insets.
     */
    fun Insets.toBeMargin(): BeMargin =
        BeMarginsBuilder.margin(this.left, this.top, this.right, this.bottom)

    fun String.toBeLabel(): BeLabel =
        BeLabel(false).apply {
            this.text.set(this@toBeLabel)
        }

    /**
     * Decides whether a component's border is dropped instead of converted; toolbars and editor
     * components never get one.
     */
    private fun doNotConvertBorder(component: Component, conversionContext: BeConversionContext) : Boolean {
        if (component is ActionToolbar) return true
        if (component is EditorComponentImpl) return true
        if (component is JTree) {
            // A tree inside a scroll pane keeps no border.
            return conversionContext == BeConversionContext.SCROLL_PANE
        }
        // Invisible components in a tree grid get no border.
        if (!component.isVisible && conversionContext == BeConversionContext.TREE_GRID) {
            return true
        }
        return false
    }

    fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {
        // A skipped component or a null border leaves the control unchanged.
        if (doNotConvertBorder(component, conversionContext)) return this
        val border = component.border ?: return this

        // A titled border keeps its title and passes its left inside inset plus its outside
        // insets, as a margin, to BeTitledBorder.
        if (border is IdeaTitledBorder) {
            return this.withBorder(BeTitledBorder(border.title, border.insideInsets.left, border.outsideInsets.toBeMargin()))
        }

        if (border is NamedBorder) {
            // Status bar widget borders are not converted.
            if (border.name == JBUI.CurrentTheme.StatusBar.Widget.borderName() || border.name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName()) {
                return this
            }
        }

        // Any other border becomes a margin from its insets for this component, and all-zero
        // insets leave the control untouched.
        return this.withMargin(border.getBorderInsets(component))
    }

    private fun shouldConvertSizeConstraints(conversionContext: BeConversionContext) : Boolean {
        return when(conversionContext) {
            // size constraints are only converted for popups and tree grids
            BeConversionContext.POPUP -> true
            BeConversionContext.TREE_GRID -> true
            else -> false
        }
    }

    fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {
        if (!shouldConvertSizeConstraints(conversionContext)) return this
        var beComponent = this
        // Each constraint is copied only when set explicitly and when both sides are positive, so
        // a preferred size of 200x0 is dropped. The result is reassigned because each with-call
        // returns the control to continue from.
        if (component.isPreferredSizeSet && component.preferredSize.isNotEmpty()) {
            beComponent = beComponent.withPreferredSize(component.preferredSize.width, component.preferredSize.height)
        }

        if (component.isMaximumSizeSet && component.maximumSize.isNotEmpty()) {
            beComponent = beComponent.withMaxSize(component.maximumSize.width, component.maximumSize.height)
        }

        if (component.isMinimumSizeSet && component.minimumSize.isNotEmpty()) {
            beComponent = beComponent.withMinSize(component.minimumSize.width, component.minimumSize.height)
        }

        return beComponent
    }

    private fun Dimension.isNotEmpty() = width > 0 && height > 0

    /**
     * Null text is treated as empty. Text that starts with the decoded prefix, ignoring case, is
     * returned as-is, and shortcutIndex is left alone.
     */
    private fun processMnemonic(abstractText: BeAbstractText, @Nls text: String?, mnemonicIndex: Int): String {
        val stringKey = 79156604999533L
        val textValue = text.orEmpty()
        if (textValue.startsWith(decodeString(-357743263, -357746738, stringKey.toInt()), ignoreCase = true)) {
            return textValue
        }

        // A negative mnemonicIndex means the index is read from the mnemonic marker in the text
        // and the marker is stripped; otherwise the given index is used and the text is kept
        // unchanged.
        val indexToSet = if (mnemonicIndex < 0) UIUtil.getDisplayMnemonicIndex(textValue) else mnemonicIndex
        val textToSet = if (mnemonicIndex < 0) UIUtil.removeMnemonic(textValue) else textValue
        abstractText.shortcutIndex.set(indexToSet)
        return textToSet
    }

    internal fun Color?.getCustomForeground(): Color? {
        // UIResource colours come from look-and-feel defaults, so they yield null, meaning no
        // custom foreground.
        return if (this is UIResource) null else this
    }

    internal fun BeControl.getControlOrDataId(): String {
        // An empty controlId falls back to the dataId text, or to an empty string when dataId has
        // no value.
        return when (val id = this.controlId.value) {
            "" -> this.dataId.valueOrNull?.toString().orEmpty()
            else -> id
        }
    }

    internal fun BeAbstractText.setTextFrom(@Nls text: String?, currentForeground: Color? = null, mnemonicIndex: Int = -1) {
        val mnemonicProcessedText = processMnemonic(this, text, mnemonicIndex)
        // Any other BeAbstractText subtype still gets its shortcutIndex from processMnemonic, but
        // its text is not set.
        when (this) {
            is BeRichText -> this.text.set(mnemonicProcessedText.toRichText(currentForeground.getCustomForeground()))
            is BeLabel -> this.text.set(mnemonicProcessedText)
        }
    }

    internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
        val callKey = 73177776042881L
        // The click lands at the centre of bounds, or at (0, 0) when bounds is null.
        val point = bounds?.let { getCenter(it) } ?: Point()
        val timeArguments = MethodResolver.invocationArguments()
        val timeMethod = MethodResolver.resolveMethod(-5596372265335173875L, callKey)
        // The timestamp comes from a static method resolved at runtime and invoked with a null
        // receiver. An InvocationTargetException is unwrapped so callers see the original
        // exception.
        val eventTime = try {
            timeMethod.invoke(null, *timeArguments) as Long
        }
        catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // Builds a left-button click with the requested click count and sends it through the IDE
        // event queue rather than straight to the component.
        val event = ClickListener.SyntheticClickEvent(this, eventTime, InputEvent.BUTTON1_DOWN_MASK, point.x, point.y, clickCount, false, MouseEvent.BUTTON1)
        IdeEventQueue.getInstance().dispatchEvent(event)
    }

    // True for a component inside a modal window, the settings host window,
    // or a window whose root pane carries the given client property.
    internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
        val stringKey = 106007487170992L
        // Yields false when the component is null or has no window ancestor.
        return component
            ?.let { SwingUtilities.getWindowAncestor(it) }
            ?.let { window ->
                isWindowOrItsAncestorModal(window)
                        || ((window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true)
                        || ((window as? RootPaneContainer)?.rootPane?.getClientProperty(decodeString(895622078, -895639198, stringKey.toInt())) != null)
            }
            ?: false
    }

    /**
     * Walks the owner chain recursively, so a plain window owned by a modal dialog also counts as
     * modal.
     */
    internal fun isWindowOrItsAncestorModal(window: Window): Boolean =
        window is Dialog && window.isModal || (window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false)

    /**
     * Cache of decoded strings, indexed by slot and filled lazily by decodeString.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls<String>(20)

    private val segmentCharKeys: IntArray = intArrayOf(65, 43, 62, 12, 49, 32, 57)

    /**
     * Encoded entries, filled once by unpackStrings from the init block.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(20)

    private val keyTable: IntArray = intArrayOf(214, 227, 244, 107, 58, 195, 184, 249, 148, 100, 231, 1, 254, 114, 151, 234, 122, 248, 86, 219, 50, 144, 132, 211, 229, 87, 102, 55, 81, 212, 66, 134, 246, 188, 245, 84, 121, 204, 208, 8, 255, 39, 126, 118, 0, 18, 190, 194, 13, 168, 141, 156, 222, 233, 235, 238, 203, 133, 110, 20, 7, 175, 2, 17, 75, 152, 159, 189, 38, 241, 76, 196, 80, 12, 223, 174, 202, 51, 250, 53, 24, 198, 62, 185, 240, 60, 146, 210, 139, 25, 73, 178, 150, 171, 92, 192, 22, 209, 193, 95, 43, 28, 252, 79, 243, 186, 242, 34, 166, 113, 164, 70, 103, 158, 97, 181, 155, 116, 91, 57, 136, 232, 163, 109, 197, 200, 93, 27, 115, 127, 59, 77, 56, 3, 5, 72, 112, 29, 162, 120, 218, 183, 125, 69, 36, 14, 117, 32, 147, 119, 11, 213, 104, 187, 41, 157, 165, 46, 15, 137, 96, 182, 179, 131, 172, 239, 199, 37, 10, 4, 9, 161, 217, 224, 130, 180, 31, 45, 98, 123, 142, 220, 88, 251, 128, 170, 23, 206, 49, 54, 129, 154, 153, 26, 105, 173, 160, 78, 191, 65, 44, 205, 176, 30, 135, 68, 67, 230, 42, 94, 226, 99, 167, 64, 83, 228, 106, 124, 89, 177, 169, 143, 221, 16, 201, 111, 48, 35, 71, 90, 225, 237, 52, 74, 149, 21, 6, 253, 85, 33, 101, 138, 40, 82, 19, 215, 47, 247, 61, 236, 63, 145, 207, 216, 108, 140)

    private fun decodeString(slotSeed: Int, keySeed: Int, key: Int): String {
        // The slot is the low 16 bits of slotSeed xor key xor a fixed mask, and it must fall
        // inside the 20-entry tables.
        val slot: Int = (slotSeed xor key xor 0xffffd21c.toInt()) and 0xffff
        if (decodedStrings[slot] == null) {
            val charArray = encodedStrings[slot]!!.toCharArray()
            // The starting shift comes from keyTable, indexed by the low byte of the first
            // character. Even and odd positions use separate rolling keys taken from the low and
            // high bytes of keySeed xor key.
            val shift: Int = keyTable[charArray[0].code and 0xff]
            val mixed: Int = keySeed xor key
            var evenKey: Int = (mixed and 0xff) - shift
            // Wraps a negative difference back into the 0..255 range.
            if (evenKey < 0) evenKey += 256
            var oddKey: Int = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (index in charArray.indices) {
                if (index % 2 == 0) {
                    charArray[index] = (charArray[index].code xor evenKey).toChar()
                    // Each key is rotated right by 3 within a byte and then mixed with the
                    // character just decoded. For example, key 9 becomes (1 or 288) and 0xff,
                    // which is 33, before that xor.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[index].code) and 0xff
                }
                else {
                    charArray[index] = (charArray[index].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[index].code) and 0xff
                }
            }
            // The interned result is cached, so later calls for the same slot skip decoding and
            // return the same instance.
            decodedStrings[slot] = String(charArray).intern()
        }
        return decodedStrings[slot]!!
    }

    // Fills the string table from a segment of length-prefixed entries; returns the next free slot.
    private fun unpackStrings(packed: String, firstLength: Int, segmentKey: Int, firstSlot: Int): Int {
        var slot = firstSlot
        var length = firstLength
        // Position starts at -1 so the first increment gives 0. After each entry it points at the
        // next entry's length character, which the following increment skips. With firstLength 6,
        // characters 0 to 5 are read, the length is taken from character 6, and the next entry
        // begins at 7.
        var position = -1
        while (true) {
            position++
            val chars = packed.substring(position, position + length).toCharArray()
            var index = 0
            do {
                // Each character is xored with segmentKey combined with a per-position key that
                // cycles through the seven segmentCharKeys.
                chars[index] = (chars[index].code xor (segmentKey xor segmentCharKeys[index % 7])).toChar()
                index++
            } while (index < chars.size)
            encodedStrings[slot++] = String(chars).intern()
            position += length
            // The end of the packed text stops the loop and reports the next unused slot.
            if (position >= packed.length) return slot
            length = packed[position].code
        }
    }

    init {
        // The second segment starts at the slot returned for the first, so both segments fill one
        // contiguous run of encodedStrings before any decodeString call.
        val nextSlot = unpackStrings("", 6, 34, 0)
        unpackStrings("", 33, 120, nextSlot)
    }
}
