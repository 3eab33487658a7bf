/*
 * RdBalloon implements the Balloon interface by publishing a BeBalloon model into the session's
 * popup model rather than drawing a Swing window. show() turns the content component into a
 * BeBehaviorControl, attaches a position context worked out from the tracker, and puts the model
 * into the shared beBalloons map under this instance's id. Closing can start from the model,
 * through a hideWithResult signal or removal of the map entry, or from hide() or dispose() here.
 * Every path ends in hideAndDispose, which ends the nested lifetime that owns all subscriptions
 * made in show(). Popup listeners get beforeShown before the model is published and onClosed after
 * teardown.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost.Companion.synchronizer
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * Layout is not computed on this side: getPreferredSize reports zero, setBounds and
 * setAnimationEnabled do nothing, and revalidate only fires updateLayout on the published model.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
class RdBalloon(
    private val session: ClientAppSession,
    private val settings: RdBalloonSettings
) : Balloon {
    /**
     * Shared map of the whole session; entries from other balloons live here too, keyed by their
     * own ids.
     */
    private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
    /**
     * Nested in the popup model host's lifetime, so it also ends when the host ends; every advise
     * and the content conversion in show() are bound to it.
     */
    private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
    private val lifetime = lifetimeDefinition.lifetime
    /**
     * incrementAndGet on the shared counter, so the first balloon in the process gets 1 and each
     * later instance gets the next value.
     */
    private val balloonRdMapId = idCounter.incrementAndGet()

    /**
     * Assigned only after a successful show, so revalidate before show, or after an early return
     * in show, fires nothing.
     */
    private var balloonBeModel: BeBalloon? = null
    /**
     * Duplicate registrations are ignored, and a listener added while a fire loop runs does not
     * disturb that loop, which iterates a snapshot.
     */
    private val myPopupListeners = CopyOnWriteArraySet<JBPopupListener>()

    private var myOnClickListener: ActionListener? = null

    /**
     * A Static tracker makes enrichContext take the point's original component as the anchor.
     */
    override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
        show(PositionTracker.Static(target), preferredPosition)
    }

    override fun show(pane: JLayeredPane?) {
        // Anchors at the pane's top-left corner; a null pane throws at the !! before anything is
        // shown.
        show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
    }

    /**
     * For a 200x100 component the point is (100, 50) relative to it, with the balloon placed
     * above; a null component throws.
     */
    override fun showInCenterOf(component: JComponent?) {
        val size = component!!.size
        show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
    }

    override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
        logger.trace(decryptString(-1047490359, 1047468770, 1047479816))

        // Guards run in order and each returns before any listener fires or any state changes:
        // fake balloons, notification balloons, a second show while shown, then a hidden tracker
        // component.
        if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
            logger.trace(decryptString(-1047490360, -1047466015, 1047479816))

            // skip fake balloon
            return
        }

        if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
            logger.trace(decryptString(-1047490353, -1047469898, 1047479816))

            // skip notification balloon
            return
        }

        if (isShown) {
            logger.trace(decryptString(-1047490354, -1047480849, 1047479816))

            return
        }

        // True only when the tracker and its component exist and the component is not visible; a
        // null tracker or null component passes this check.
        if (tracker?.component?.isVisible == false) {
            logger.trace(decryptString(-1047490355, 1047484567, 1047479816))

            return
        }

        // Fired before isShown is set, so a beforeShown listener still sees wasFadedIn() as false.
        fireBeforeShown()

        // Set before the model is built, so any show() reached during the steps below returns at
        // the isShown guard.
        isShown = true

        // Null when the tracker or its component is null; that null is passed straight to
        // ShowingContainer.getInstance.
        val project = tracker?.component?.let {
            DataManager.getInstance().getDataContext(it).getProject()
        }

        showingContainer = ShowingContainer.getInstance(project)

        // The same container reference is kept so hideAndDispose removes the content from the
        // container it was added to.
        showingContainer?.add(settings.content)

        val control = BeBehaviorControl(
            settings.content.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.POPUP), lifetime)
        )

        val beBalloon = BeBalloon(control, settings.toBeModel())

        // The context is filled in before the model enters the map, so the position is already on
        // the model when it is published.
        enrichContext(beBalloon, tracker, preferredPosition)

        balloonBeModel = beBalloon
        // The boolean carried by hideWithResult becomes the isOk flag that onClosed listeners
        // receive.
        beBalloon.hideWithResult.advise(lifetime) {
            logger.trace { decryptString(-1284435261, -1284437812, 1284424727) + it }

            hideAndDispose(it)
        }

        // Called for every add and remove in the shared map, including this balloon's own put
        // below and other balloons' entries; only a Remove of this id closes the balloon.
        beBalloons.adviseAddRemove(lifetime) { eventType, rdMapId, _ ->
            logger.trace {
                decryptString(-762658176, -762657094, 762647641) + eventType +
                    decryptString(-762658175, 762670313, 762647641) + rdMapId
            }

            if (rdMapId == balloonRdMapId && eventType == AddRemove.Remove) {
                logger.trace { decryptString(-762658170, 762657986, 762647641) + rdMapId }

                hideAndDispose(false)
            } else {
                logger.trace(decryptString(-762658169, 762659378, 762647641))
            }
        }

        logger.trace {
            decryptString(-1047490365, 1047463715, 1047479816) + balloonRdMapId +
                decryptString(-1047490366, -1047467937, 1047479816)
        }

        // The put comes after both advises, so a removal of this entry on the model side is always
        // observed.
        beBalloons.put(balloonRdMapId, beBalloon)
        beBalloon.updateLayout.fire(Unit)

        // Application-wide BalloonListener subscribers hear about each show that passes the
        // guards.
        balloonListener.balloonShown(this)
    }

    private val balloonListener
        get() = ApplicationManager.getApplication().messageBus
            .syncPublisher(BalloonListener.TOPIC)

    /**
     * Leaves beBalloon.context unset when the tracker is null, when recalculateLocation returns
     * null, or when the chosen branch produces no context.
     */
    private fun enrichContext(
        beBalloon: BeBalloon,
        tracker: PositionTracker<Balloon>?,
        preferredPosition: Balloon.Position?
    ) {
        if (tracker == null) return
        val point = tracker.recalculateLocation(this) ?: return
        val position = BeUtil.toBePosition(preferredPosition)

        // A null context is ignored rather than written, so an earlier or default value stays.
        fun setContext(context: BePopupPositionContext?) {
            context?.let {
                beBalloon.context.set(it)
            }
        }

        fun enrichContextFromEditor(editor: Editor) {
            // Editors without a textControlId get no context at all from this path.
            val editorId = editor.textControlId ?: return

            val anchor = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)

            // With an anchor, its visual position is converted to a logical line and column, and
            // leansForward is carried along so the model can place the anchor on the correct side
            // of the caret position.
            val context = if (anchor == null) {
                BePopupPositionEditorContext(editorId, position)
            } else {
                val logical = editor.visualToLogicalPosition(anchor)

                BePopupPositionEditorAnchorContext(BeEditorAnchor(
                    logical.line,
                    logical.column,
                    logical.leansForward
                ), editorId, position)
            }

            setContext(context)
        }

        // A Static tracker may report no component of its own, so the component is taken from the
        // point instead.
        val component = when (tracker) {
            is PositionTracker.Static<*> -> point.originalComponent
            else -> tracker.component
        }

        // In the editor text area the point-based context is tried first and kept only if it is an
        // editor context; otherwise the editor's anchor or id is used. Either way the generic
        // point context at the end is skipped.
        if (component is EditorComponentImpl) {
            val context = BeBackendContextProvider.getPointContext(
                session,
                point,
                null
            )

            // Do the best to reconstruct real position if possible
            if (context is BePopupPositionEditorContext) {
                setContext(context)
            } else {
                enrichContextFromEditor(component.editor)
            }

            return
        }

        // Gutter anchors need an EditorImpl with a synchronizer id; the line comes from the
        // point's y in editor coordinates.
        if (component is EditorGutterComponentEx) {
            val editor = (component.editor as? EditorImpl) ?: return
            val editorId = editor.synchronizer?.textControlId ?: return
            val originalPoint = point.originalPoint

            setContext(BePopupPositionEditorGutterContext(
                editor.xyToLogicalPosition(originalPoint).line,
                textControlIdProperty = editorId,
                position = position
            ))

            return
        }

        // For any other component the point context also carries the preferred position.
        setContext(BeBackendContextProvider.getPointContext(
            session,
            point,
            null,
            position
        ))
    }

    /**
     * True from a passed show until hideAndDispose; reported by wasFadedIn.
     */
    private var isShown = false
    private var showingContainer: ShowingContainer? = null

    override fun getPreferredSize() = Dimension(0, 0)

    override fun setBounds(bounds: Rectangle?) = Unit

    override fun addListener(listener: JBPopupListener) {
        myPopupListeners.add(listener)
    }

    private fun fireBeforeShown() {
        for (listener in myPopupListeners) {
            listener.beforeShown(LightweightWindowEvent(this))
        }
    }

    private fun fireOnClosed(isOk: Boolean) {
        for (listener in myPopupListeners) {
            listener.onClosed(LightweightWindowEvent(this, isOk))
        }
    }

    override fun hide() {
        logger.trace(decryptString(662346971, -662365567, -662353387))

        hideAndDispose(false)
    }

    override fun hide(ok: Boolean) {
        logger.trace(
            decryptString(1059459771, 1059459494, -1059470218) + ok +
                decryptString(1059459770, -1059470016, -1059470218)
        )

        hideAndDispose(ok)
    }

    /**
     * The lifetime check makes repeated calls harmless, which matters because
     * Disposer.dispose(this) at the end calls dispose(), which comes back here and returns at this
     * guard.
     */
    private fun hideAndDispose(isOk: Boolean) {
        logger.trace(decryptString(-1212940073, -1212912839, 1212929540) + isOk)

        if (lifetimeDefinition.isNotAlive) {
            logger.trace(decryptString(-1212940074, -1212925840, 1212929540))

            return
        }

        logger.trace(decryptString(-1212940075, 1212914585, 1212929540))

        // Cleared before teardown, so a listener reacting to onClosed sees wasFadedIn() as false.
        isShown = false

        showingContainer?.remove(settings.content)

        logger.trace(decryptString(-1212940076, 1212928984, 1212929540))

        // Terminating here ends the hideWithResult and map subscriptions, so the map removal below
        // does not re-enter through adviseAddRemove, and wasFadedOut and isDisposed turn true.
        lifetimeDefinition.terminate()

        // Listeners are told about the close after the subscriptions end and before the model
        // entry disappears.
        fireOnClosed(isOk)

        logger.trace(
            decryptString(-1212940077, 1212931893, 1212929540) + balloonRdMapId +
                decryptString(-1212940078, 1212930738, 1212929540)
        )

        // Removing the entry is what takes the balloon off the model side.
        beBalloons.remove(balloonRdMapId)

        Disposer.dispose(this)
    }

    override fun setAnimationEnabled(enabled: Boolean) = Unit

    override fun wasFadedIn() = isShown

    /**
     * Both this and isDisposed follow the lifetime, so they also turn true if the host lifetime
     * ends without hideAndDispose being called.
     */
    override fun wasFadedOut(): Boolean = !lifetime.isAlive

    override fun isDisposed() = !lifetime.isAlive

    override fun setTitle(title: String?) {
        settings.setTitle(title)
    }

    override fun dispose() {
        hideAndDispose(false)
    }

    /**
     * Both overloads ignore any tracker and only ask for a relayout of the already placed model.
     */
    override fun revalidate() {
        balloonBeModel?.updateLayout?.fire(Unit)
    }

    override fun revalidate(tracker: PositionTracker<Balloon>) {
        balloonBeModel?.updateLayout?.fire(Unit)
    }

    fun setOnClickListener(onClickListener: ActionListener?) {
        myOnClickListener = onClickListener
    }

    /**
     * Holds the id counter and logger shared by all instances, plus the string table used for
     * trace messages.
     */
    companion object {
        // xor keys applied by character position while unpacking the string table
        private val tableKeys = intArrayOf(74, 8, 13, 111, 99, 30, 31)

        // packed string table: two parts, each entry preceded by its length
        private val encryptedStrings: Array<String?> = run {
            val strings = arrayOfNulls<String>(31)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 7
            var offset = -1
            var key = 50
            var secondPart = false
            while (true) {
                offset++
                val chars = packed.substring(offset, offset + chunkLength).toCharArray()
                var index = 0
                do {
                    chars[index] = (chars[index].code xor (key xor tableKeys[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                packed = ""
                length = packed.length
                chunkLength = 28
                offset = -1
                key = 110
            }
            strings
        }

        /**
         * Per-entry cache parallel to encryptedStrings, with the same 31 slots.
         */
        private val decryptedStrings = arrayOfNulls<String>(31)

        // initial key offset chosen by the first character of an entry
        private val shiftTable = intArrayOf(
            209, 5, 59, 118, 243, 35, 120, 113, 108, 58, 134, 144, 23, 146, 83, 233,
            121, 187, 211, 245, 225, 196, 91, 41, 86, 106, 200, 15, 154, 223, 55, 212,
            72, 21, 7, 190, 42, 11, 238, 107, 153, 90, 45, 76, 127, 66, 51, 115,
            103, 177, 49, 117, 67, 52, 172, 24, 119, 80, 139, 33, 69, 64, 9, 143,
            31, 255, 141, 124, 214, 22, 25, 213, 210, 192, 89, 168, 137, 218, 75, 185,
            228, 133, 56, 148, 48, 176, 157, 1, 39, 2, 240, 122, 180, 53, 199, 136,
            65, 204, 73, 219, 232, 110, 16, 74, 216, 32, 97, 188, 189, 161, 239, 252,
            71, 130, 132, 165, 61, 85, 105, 158, 19, 160, 50, 205, 235, 237, 179, 26,
            95, 131, 186, 220, 142, 195, 147, 227, 182, 178, 101, 183, 253, 17, 8, 208,
            169, 222, 128, 0, 254, 6, 173, 29, 82, 40, 181, 104, 43, 246, 241, 234,
            68, 162, 217, 46, 159, 70, 38, 14, 221, 171, 203, 226, 125, 94, 201, 230,
            251, 96, 88, 167, 99, 163, 34, 193, 175, 98, 198, 102, 12, 13, 138, 231,
            250, 236, 184, 77, 84, 129, 140, 197, 10, 135, 116, 4, 111, 149, 244, 145,
            155, 123, 229, 126, 114, 93, 47, 247, 112, 202, 92, 18, 81, 3, 109, 248,
            28, 37, 164, 166, 151, 150, 79, 242, 27, 54, 63, 152, 30, 87, 224, 57,
            170, 60, 215, 249, 36, 191, 44, 174, 78, 100, 20, 206, 194, 62, 156, 207
        )

        private val logger = Logger.getInstance(RdBalloon::class.java)
        /**
         * Shared by every RdBalloon, so ids are distinct across sessions within the process.
         */
        private val idCounter = AtomicInteger()

        // decodes an entry of the string table once and caches the result
        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // The table index is the low 16 bits of the three values xored together; an entry is
            // computed on first use and then served from decryptedStrings.
            val index = (id xor key xor 0xffffd6c3.toInt()) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val shift = shiftTable[chars[0].code and 0xff]
                val mixed = seed xor key
                // Two running keys, one for even and one for odd positions, start from the low and
                // second bytes of seed xor key minus the shift, wrapped into 0..255; a byte of 10
                // with shift 30 gives -20, then 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each character the key is rotated right by three within eight bits
                        // and xored with the character just produced, so every output depends on
                        // the ones before it at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
