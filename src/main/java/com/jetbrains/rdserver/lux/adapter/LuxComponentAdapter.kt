/*
 * Connects a host-side Swing Window to a remote LxPanel model and keeps the two in step in both
 * directions. Model changes to position, size, input events, visibility, graphics configuration
 * and repaint requests are applied to the window, and the window's position, size and visibility
 * are written back into the model. A shared reentrancy flag stops an update that arrives from one
 * side from being echoed back to the other. Drawing happens only after bindTo attaches a graphics
 * adapter from a LuxHostConnection, and it lasts only while that binding's lifetime is alive.
 * Layout brackets suppress repaints and defer queued actions until the layout finishes.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adapter

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeGraphicsEnvironment
import com.intellij.platform.impl.toolkit.IdeKeyboardFocusManagerPeer
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.util.ui.ImageUtil
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxLocalComponentId
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.platform.codeWithMe.lux.fromLxInt
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.UnattendedHostEventHelper
import com.jetbrains.rdserver.lux.util.fromModel
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Window
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.function.Consumer
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import sun.awt.AWTAccessor

/**
 * The constructor registers the adapter with LuxHostService and subscribes to the model straight
 * away, so the model and window must be usable before a subclass constructor body runs. Subclasses
 * customise behaviour through receiveSize, sendSizeToClientIfNeeded and runWithKeyEventCatching.
 */
abstract class LuxComponentAdapter protected constructor(
  outerLifetime: Lifetime,
  protected val model: LxPanel,
  val window: Window
) {
  protected val logger: Logger = logger<LuxComponentAdapter>()

  /**
   * Second logger whose category is a prefix string followed by this class's name. When its trace
   * level is on, the adapter logs a bare Throwable at key points, so the call stack that led to a
   * change is recorded.
   */
  protected val paranoidLogger: Logger = Logger.getInstance(
    decryptString(-40369560 + -(-19506 and 0xFFFF), 40369560 + (-27798 and 0xFFFF), 60674962579390L.toInt()) +
    LuxComponentAdapter::class.java.name)

  /**
   * True between notifyLayoutStarts and notifyLayoutFinish. While it is set, repaint does nothing
   * and runOrQueueAfterLayout queues its action instead of running it.
   */
  private var isInLayout = false

  /** Actions that should be run after layout if any. */
  private val afterLayoutActions = arrayListOf<() -> Unit>()

  /** Guards against reentrant updates between the window and the model. */
  private var reenterLock = false

  /**
   * Nested in the outer lifetime, so ending the outer lifetime also ends this adapter, its model
   * subscriptions, its registration and any binding.
   */
  val lifetime = outerLifetime.createNested()

  /**
   * Lifetime of the current binding, set by bindTo and reset to null by the binding's termination
   * handler. unbind ends a binding by terminating it.
   */
  private var bindingLifetime : LifetimeDefinition? = null

  /**
   * Disposable form of the adapter lifetime, for platform APIs that take a Disposable parent.
   */
  val disposable: Disposable = lifetime.createNestedDisposable()

  /**
   * Registration with the host service lasts as long as the adapter lifetime. The returned id
   * appears in toString.
   */
  val luxId = LuxHostService.getInstance().register(lifetime, this)
  /**
   * Non-null only while a binding is active. isBound, session and every drawing and font call go
   * through it; without it, these fall back to null, 0, a 1x1 image or no action.
   */
  private var graphicsAdapter : LuxGraphicsAdapter? = null

  /**
   * Most recent dispatched MOUSE_PRESSED event. It is passed along when a Dragged event is
   * converted, so the drag can be related to the press that started it.
   */
  private var lastMousePressedEvent: MouseEvent? = null

  init {
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-40369560 + -(-19504 and 0xFFFF), 40369560 + (-26672 and 0xFFFF),
                                 60674962579390L.toInt()) + this)
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    // Ending the lifetime from outside runs dispose, so focus is moved off the window however the
    // adapter goes away.
    lifetime.onTermination {
      dispose()
    }

    // Every advise is tied to the adapter lifetime, so all model subscriptions stop together.
    // Positions arrive in Lx form and fromLxInt turns them into an AWT Point.
    model.position.advise(lifetime) {
      if (logger.isTraceEnabled) {
        val key = 62191842133770L.toInt()
        logger.trace(decryptString(715642200 + (-16210 and 0xFFFF), -715642200 + -(-17024 and 0xFFFF), key) + it +
                     decryptString(715642200 + (-16158 and 0xFFFF), -715642200 + -(-5994 and 0xFFFF), key) + model.location)
      }
      receivePosition(it.fromLxInt())
    }
    // Width and height are passed separately; receiveSize ignores zero or negative values.
    model.size.advise(lifetime) {
      if (logger.isTraceEnabled) {
        val key = 110460865652154L.toInt()
        logger.trace(decryptString(-1398254760 - -24924, -1398254760 - -19741, key) + it +
                     decryptString(-1398254760 - -24882, 1398254760 - 19462, key) + model.location)
      }
      receiveSize(it.width, it.height)
    }
    // Remote input events are delivered to the window through receiveEvent.
    model.events.advise(lifetime) {
      if (logger.isTraceEnabled) {
        val key = 107669916247324L.toInt()
        logger.trace(decryptString(-618912540 - -20271, 618912540 - 19289, key) + it +
                     decryptString(-618912540 - -20296, 618912540 - 15128, key) + model.location)
      }
      receiveEvent(it)
    }
    model.visible.advise(lifetime) {
      if (logger.isTraceEnabled) {
        val key = 10605788102012L.toInt()
        logger.trace(decryptString(1513858500 - 14680, -1513858500 - -(-27819 and 0xFFFF), key) + it +
                     decryptString(1513858500 - 14712, -1513858500 - -24104, key) + model.location)
      }
      receiveVisibilityChange(it)
    }
    // A configuration from the model is applied only if it passes the checks in
    // setGraphicsConfiguration.
    model.graphicsConfiguration.advise(lifetime) { setGraphicsConfiguration(it.fromModel()) }
    // The remote side can ask for a redraw at any time; the handler ignores its argument and
    // repaints, which does nothing while in layout or unbound.
    model.requestRepaint.set { _ ->
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(1011729330 + 23750, 1011729330 + 23161, 51549209244009L.toInt()))
      }
      repaint()
    }

    // Registers a focus listener for the adapter lifetime; it is removed when the lifetime ends.
    trackInputLocation()
  }

  /**
   * For RootPaneContainer windows this returns the content pane, otherwise the window itself. Size
   * comparisons and preferred sizes use this component.
   */
  protected val contentPane: Container get() = (window as? RootPaneContainer)?.contentPane ?: window

  /**
   * Null when unbound or when the connection has no session. receiveEvent drops events in that
   * case.
   */
  val session: ClientAppSession?
    get() {
      val connection = graphicsAdapter?.connection ?: return null
      return connection.session
    }

  val isBound get() = graphicsAdapter != null

  /**
   * Applies remote visibility to the window under the lock. It repaints only when the window
   * becomes visible and is bound; the early return inside try still clears the lock in finally.
   */
  private fun receiveVisibilityChange(v: Boolean) {
    if (reenterLock) return
    reenterLock = true
    try {
      window.isVisible = v
      if(v) {
        if(!isBound) return

        window.repaint()
      }
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * The base version runs the action and reports false, meaning nothing was caught. An override
   * that returns true makes receiveEvent forward a key event to model.unprocessedKeyEvents.
   */
  protected open fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    action()
    return false
  }

  /**
   * Converts and dispatches the model event into the window under the session's client id. A press
   * that gets dispatched is remembered so that later Dragged events are converted relative to it.
   */
  private fun receiveEvent(event: LxEvent) {
    val adapterSession = this.session
    if(adapterSession == null) {
      val key = 26779752393241L.toInt()
      logger.error(decryptString(631364190 - (-8403 and 0xFFFF), -631233120 + -(-1020 and 0xFFFF), key) + event +
                   decryptString(631364190 - (-8402 and 0xFFFF), 631233120 + (-6115 and 0xFFFF), key) + this)
      return
    }
    val eventIsCaught = runWithKeyEventCatching {
      val isDraggedEvent = event is LxMouseEvent && event.type == LxMouseEventType.Dragged
      val dispatchedEvent = ClientId.withClientId(adapterSession.clientId) {
        UnattendedHostEventHelper.convertAndDispatchLxEvent(adapterSession, event, window,
                                                            if (isDraggedEvent) lastMousePressedEvent else null)
      }
      // dispatchedEvent can be null. The safe call then gives false, and the previous press is
      // kept.
      val isMousePressed = dispatchedEvent?.id == MouseEvent.MOUSE_PRESSED
      if (isMousePressed) {
        this.lastMousePressedEvent = dispatchedEvent as MouseEvent
      }
    }
    if (eventIsCaught) {
      // Only key events are forwarded when caught; any other caught event type is dropped.
      when (event) {
        is LxKeyEvent -> model.unprocessedKeyEvents.fire(event)
      }
    }
  }

  /**
   * Skips the move when the window is already showing at p. For example, a showing window at
   * (10,20) given (10,20) does nothing, while (30,20) moves it, sends COMPONENT_MOVED and
   * repaints. A hidden window still gets the new location, but no event is sent.
   */
  private fun receivePosition(p: Point) {
    if(window.isShowing) {
      if(window.location == p) {
        return
      }
    }

    if (reenterLock) return
    reenterLock = true
    try {
      window.setLocation(p)
      if(!window.isShowing)
        return

      // Delivers a move notification through the IDE event queue so that component listeners on
      // the window see the model-driven move.
      val event = ComponentEvent(window, ComponentEvent.COMPONENT_MOVED)
      IdeEventQueue.getInstance().dispatchEvent(event)
      window.repaint()
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * Rejects sizes with a zero or negative side, such as 0x300, and sizes equal to the current
   * content pane size. Otherwise it sets the preferred sizes of the content pane and the window,
   * then the window size, and validates so the layout runs before the repaint.
   */
  protected open fun receiveSize(width: Int, height: Int) {
    val newSize = Dimension(width, height)
    if (width <= 0 || height <= 0) return
    if (contentPane.size == newSize) return

    if (reenterLock) return
    reenterLock = true
    try {
      contentPane.preferredSize = newSize
      window.preferredSize = newSize
      window.size = newSize

      window.validate()
      window.repaint()
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * Writes the window location to model.position every time the window is showing; it does not
   * compare with the current model value. The lock check comes first, so calls made while a
   * receive method holds the lock do nothing, and a model-driven move is not echoed back.
   */
  fun sendPositionToClientIfNeeded() {
    if (reenterLock) return
    reenterLock = true
    try {
      if (!window.isShowing) {
        return
      }

      val p = window.location

      val lxPoint = p.toLx()
      if (logger.isTraceEnabled) {
        val key = 140098918466167L.toInt()
        logger.trace(decryptString(1380298170 - (-9634 and 0xFFFF), -1380298170 - -(-16958 and 0xFFFF), key) + model.position.valueOrNull +
                     decryptString(1380298170 - (-9633 and 0xFFFF), 1380298170 - (-13305 and 0xFFFF), key) + lxPoint +
                     decryptString(1380298170 - (-9632 and 0xFFFF), -1380298170 - -(-3621 and 0xFFFF), key) + model.location)
      }

      if (paranoidLogger.isTraceEnabled) {
        paranoidLogger.trace(Throwable())
      }

      model.position.set(lxPoint)
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * Compares against model.size but writes model.preferredSize. For example, with a model size of
   * 800x600 and a content pane of 800x600 nothing is sent; with a content pane of 820x600 the
   * window is revalidated if showing and preferredSize becomes 820x600. An unset model size always
   * triggers a write. initialSize, when given, replaces the content pane size.
   */
  open fun sendSizeToClientIfNeeded(initialSize: Dimension?) {
    if (reenterLock) return
    reenterLock = true
    try {
      val oldSize = model.size.valueOrNull
      val size = initialSize ?: contentPane.size

      val shouldNotify = !(oldSize != null && oldSize.width == size.width && oldSize.height == size.height) // if something changed here -> notify

      if(!shouldNotify) return

      if (window.isShowing) {
        window.revalidate()
      }

      if (logger.isTraceEnabled) {
        val key = 10201902215299L.toInt()
        logger.trace(decryptString(1354870590 + 12911, -1354870590 - 10500, key) + model.preferredSize.valueOrNull +
                     decryptString(1354870590 + 12910, 1354870590 + 16674, key) + size.toLx() +
                     decryptString(1354870590 + 12917, -1354870590 - 6951, key) + model.location)
      }

      if (paranoidLogger.isTraceEnabled) {
        paranoidLogger.trace(Throwable())
      }

      model.preferredSize.set(size.toLx())
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * When already bound it only logs a warning. Otherwise it sends the current position and size if
   * the window is showing, attaches a graphics adapter for a new binding lifetime, applies a
   * guessed graphics configuration and paints once.
   */
  fun bindTo(connection: LuxHostConnection) {
    val key = 112861586540974L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-1564058310 - 1182, 1564058310 + 4856, key) + this +
                   decryptString(-1564058310 - 1181, 1564058310 + 7528, key) + connection)
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    if(isBound) {
      logger.warn(decryptString(-1564058310 - 1184, -1564058310 - 21852, key))
      return
    }

    if (window.isShowing) {
      sendPositionToClientIfNeeded()
      sendSizeToClientIfNeeded(window.size)
    }

    // The binding ends when either the adapter lifetime or the connection lifetime ends, whichever
    // happens first.
    val definition = LifetimeDefinition(lifetime.intersect(connection.lifetime))
    // The first block runs only if the definition is alive. The second block runs when it
    // terminates, resetting graphicsAdapter and bindingLifetime so isBound turns false and bindTo
    // can be called again.
    definition.bracketIfAlive(
      {
        graphicsAdapter = connection.bindAdapter(definition, this, model)
        LuxBackendLocalBindingManager.bindLocalComponentsIfNeeded(definition, this)
      },
      {
        graphicsAdapter?.dispose()
        graphicsAdapter = null
        bindingLifetime = null
      }
    )
    bindingLifetime = definition
    // This must come after graphicsAdapter is set, because setGraphicsConfiguration returns false
    // without it.
    guessInitialGraphicsConfiguration()
    repaint()
  }

  /**
   * Terminating the binding lifetime runs the cleanup block registered in bindTo. When unbound it
   * only logs a warning.
   */
  fun unbind() {
    val key = 100240104494483L.toInt()
    if (logger.isTraceEnabled) logger.trace(decryptString(-137230290 - 904, 137230290 - 13120, key) + this)
    if (!isBound) {
      logger.warn(decryptString(-137230290 - 905, -137230290 - -27003, key))
      return
    }

    bindingLifetime?.terminate()
  }

  /**
   * Returns the adapter's back buffer while bound, otherwise a new 1x1 RGB image built from the
   * window's graphics configuration.
   */
  fun getImageProxy() : Image = graphicsAdapter?.backBuffer ?: createMockBuffer()
  fun getGraphicsConfiguration() = window.graphicsConfiguration
  fun getColorModel() : ColorModel = window.graphicsConfiguration.colorModel
  /**
   * When unbound each call draws into a new throwaway 1x1 image, so anything drawn is discarded.
   */
  fun getGraphics() : Graphics2D = graphicsAdapter?.createGraphics() ?: createMockBuffer().createGraphics()
  fun getFontMetrics(font: Font) : FontMetrics? = graphicsAdapter?.getFontMetrics(font)

  /**
   * This and the next two setters do nothing while unbound; they do not store the value for a
   * later binding.
   */
  fun setForeground(c: Color) {
    graphicsAdapter?.setColor(c)
  }

  fun setBackground(c: Color) {
    graphicsAdapter?.setBackground(c)
  }

  fun setFont(f: Font) {
    graphicsAdapter?.setFont(f)
  }

  /**
   * Terminating the lifetime ends the subscriptions, the binding, the focus listener and the host
   * registration; focus is restored after that.
   */
  fun dispose() {
    if (logger.isTraceEnabled) logger.trace(decryptString(935708730 + (-7747 and 0xFFFF), -935839800 - -(-144 and 0xFFFF),
                                                          92484466555085L.toInt()) + this)
    lifetime.terminate()
    restoreFocus()
  }

  /**
   * Only acts when the window, or a component whose path to the root contains the window, holds
   * focus. It then asks the IDE focus manager for default focus so focus leaves the closing
   * window.
   */
  private fun restoreFocus() {
    val focusManager = IdeFocusManager.getGlobalInstance()
    if (!window.isFocusOwner) {
      val focus = focusManager.focusOwner
      if (focus?.pathToRoot()?.any { it == window } != true) return
    }
    focusManager.requestDefaultFocus(false)
  }

  /**
   * Uses the window bounds, with the location taken from getLocationOnScreen, which returns
   * window.location. The IDE graphics environment then picks a configuration covering that
   * rectangle.
   */
  private fun guessInitialGraphicsConfiguration() {
    val rect = window.bounds
    rect.location = getLocationOnScreen()
    val instance = IdeGraphicsEnvironment.getInstance()
    val gc = instance.findGraphicsConfigurationFor(rect)
    setGraphicsConfiguration(gc)
  }

  /**
   * Returns true only when bound, when gc is a non-null LuxGraphicsConfiguration, and when gc
   * differs from the window's current one. AWT Component has no public setter for its graphics
   * configuration, so AWTAccessor is used, and the graphics adapter is updated to match.
   */
  fun setGraphicsConfiguration(gc: GraphicsConfiguration?) : Boolean {
    val adapter = graphicsAdapter ?: return false

    if(gc == null) return false

    if (gc !is LuxGraphicsConfiguration || gc == window.graphicsConfiguration) return false

    if (logger.isTraceEnabled) {
      val key = 54834144209020L.toInt()
      logger.trace(decryptString(296742480 + 2800, 296742480 - 2440, key) + this +
                   decryptString(296742480 + 2801, 296742480 - 25841, key) + gc)
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    AWTAccessor.getComponentAccessor().setGraphicsConfiguration(window, gc)
    adapter.setGraphicsConfiguration(gc)
    // window.repaint queues a Swing repaint only for a visible window, while repaint() below draws
    // straight into the adapter if bound.
    if (window.isVisible) {
      window.repaint()
    }
    repaint()
    return true
  }

  /**
   * Tries to bind before showing an unbound window. It returns early only when the window and the
   * model both already match v.
   */
  fun setVisible(v: Boolean) {
    if(v) {
      if(!isBound)
        LuxHostService.getInstance().bindIfPossible(this)
    }

    if(v == window.isVisible) {
      // An unset model value counts as false. For example, a hidden window with an unset model
      // returns early on setVisible(false), but a hidden window whose model says true goes on and
      // writes false.
      val modelVisible = model.visible.valueOrDefault(false)
      if(v == modelVisible) return
    }

    if (logger.isTraceEnabled) {
      val key = 31022418997093L.toInt()
      logger.trace(decryptString(-129759300 - 18785, -129759300 - 8002, key) + model.visible.valueOrNull +
                   decryptString(-129759300 - 18802, -129759300 - 22582, key) + v +
                   decryptString(-129759300 - 18791, 129759300 + 29241, key) + model.location)
    }

    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    window.isVisible = v

    // The model is written only when no receive method holds the lock, so a visibility change that
    // came from the model is not sent back. The window itself is updated either way.
    if (!reenterLock) {
      reenterLock = true
      try {
        model.visible.set(v)
      }
      finally {
        reenterLock = false
      }
    }

    if (v) {
      repaint()
    }
  }

  /**
   * Returns true straight away if lightweightChild already owns keyboard focus. Otherwise it hands
   * the transfer from the current owner to the IDE focus peer, which reports whether it succeeded.
   */
  fun requestFocus(lightweightChild: Component, temporary: Boolean,
                   focusedWindowChangeAllowed: Boolean, time: Long, cause: FocusEvent.Cause): Boolean {
    val currentKeyboardFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
    if (currentKeyboardFocusOwner == lightweightChild) return true
    return IdeKeyboardFocusManagerPeer.deliverFocus(currentKeyboardFocusOwner, lightweightChild,
      window, temporary, focusedWindowChangeAllowed, time, cause)
  }

  fun flush() {
    graphicsAdapter?.flush()
  }

  /**
   * Paints the whole window into a new graphics from the adapter and flushes it, so every call
   * redraws everything.
   */
  fun repaint() {
    if(isInLayout) {
      // not allowed to repaint while in layout
      return
    }

    if(!isBound) {
      return
    }

    val graphics = graphicsAdapter?.createGraphics()
    paint(graphics)
    graphicsAdapter?.flush()
  }

  /**
   * Sends the cursor of the component under the mouse to the model, or the default cursor when
   * there is none.
   */
  fun updateCursor() {
    val cursor = (IdeMouseInfoPeer.getComponentUnderCursor()?.cursor ?: Cursor.getDefaultCursor())
    model.cursor.set(cursor.toLx())
  }

  fun paint(g : Graphics?) {
    window.paint(g)
  }

  fun print(g: Graphics?) {
    window.print(g)
  }

  fun getLocationOnScreen() = window.location

  /**
   * Reports the current size as the minimum size.
   */
  fun getMinimumSize() = window.size

  fun notifyLayoutStarts() {
    isInLayout = true
  }

  /**
   * Clears the flag before running the queued actions, so an action that calls
   * runOrQueueAfterLayout or repaint runs right away instead of adding to the list being iterated.
   * Actions run in the order they were queued.
   */
  fun notifyLayoutFinish() {
    isInLayout = false

    afterLayoutActions.forEach { it() }
    afterLayoutActions.clear()

    if(!window.isVisible) {
      return
    }

    window.repaint()
  }

  /**
   * Runs the action at once outside layout; during layout it is kept until notifyLayoutFinish.
   */
  fun runOrQueueAfterLayout(runnable: () -> Unit) {
    if(!isInLayout) {
      runnable()
      return
    }
    afterLayoutActions += runnable
  }

  companion object {
    // unique id for lux local components
    private var localComponentCounter = 0

    // Obfuscated string table, unpacked when the class is loaded
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Per-index cache of decoded strings, the same size as the packed table, so each entry is
     * decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(51)

    /** Splits the packed data into the encrypted string table. */
    private fun unpackStrings(): Array<String?> {
      // Walks the packed data in chunks: the first chunk has a fixed length, and each later length
      // is read from the character that follows the previous chunk. Each character is XORed with
      // the segment mask combined with a value that cycles every seven positions. A second segment
      // then repeats this with its own starting length and mask, and every result is interned.
      val strings = arrayOfNulls<String>(51)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 13
      var position = -1
      var mask = 24
      var lastPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          val shift = when (j % 7) {
            0 -> 25
            1 -> 110
            2 -> 36
            3 -> 113
            4 -> 121
            5 -> 96
            else -> 9
          }
          chars[j] = (chars[j].code xor (mask xor shift)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        // The character right after a chunk holds the length of the next chunk.
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // The second segment ends the loop; the first one switches over to it.
        if (lastPart) break
        lastPart = true
        data = ""
        length = data.length
        chunkLength = 15
        position = -1
        mask = 118
      }
      return strings
    }

    /** Decrypts an entry of the string table and caches the result. */
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The table index is the low 16 bits of id xor key xor 0x1120, so each call site's
      // arithmetic must produce a valid index below 51.
      val index = (id xor key xor 0x1120) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first stored character selects an offset that is subtracted from both running keys.
        val offset = when (chars[0].code and 0xff) {
          0 -> 170
          1 -> 115
          2 -> 45
          3 -> 251
          4 -> 199
          5 -> 207
          6 -> 136
          7 -> 68
          8 -> 47
          9 -> 87
          10 -> 206
          11 -> 52
          12 -> 144
          13 -> 56
          14 -> 64
          15 -> 90
          16 -> 224
          17 -> 27
          18 -> 149
          19 -> 221
          20 -> 44
          21 -> 216
          22 -> 117
          23 -> 168
          24 -> 40
          25 -> 9
          26 -> 79
          27 -> 242
          28 -> 114
          29 -> 212
          30 -> 182
          31 -> 134
          32 -> 125
          33 -> 137
          34 -> 249
          35 -> 35
          36 -> 104
          37 -> 11
          38 -> 200
          39 -> 165
          40 -> 8
          41 -> 185
          42 -> 205
          43 -> 70
          44 -> 248
          45 -> 143
          46 -> 253
          47 -> 203
          48 -> 31
          49 -> 247
          50 -> 51
          51 -> 50
          52 -> 38
          53 -> 147
          54 -> 67
          55 -> 66
          56 -> 195
          57 -> 82
          58 -> 208
          59 -> 131
          60 -> 176
          61 -> 49
          62 -> 97
          63 -> 96
          64 -> 108
          65 -> 0
          66 -> 119
          67 -> 245
          68 -> 126
          69 -> 227
          70 -> 196
          71 -> 21
          72 -> 239
          73 -> 154
          74 -> 93
          75 -> 18
          76 -> 244
          77 -> 223
          78 -> 36
          79 -> 101
          80 -> 128
          81 -> 169
          82 -> 220
          83 -> 209
          84 -> 54
          85 -> 92
          86 -> 183
          87 -> 237
          88 -> 81
          89 -> 141
          90 -> 171
          91 -> 10
          92 -> 23
          93 -> 234
          94 -> 48
          95 -> 1
          96 -> 150
          97 -> 226
          98 -> 110
          99 -> 99
          100 -> 78
          101 -> 75
          102 -> 124
          103 -> 123
          104 -> 83
          105 -> 181
          106 -> 151
          107 -> 53
          108 -> 218
          109 -> 135
          110 -> 14
          111 -> 34
          112 -> 225
          113 -> 215
          114 -> 105
          115 -> 148
          116 -> 95
          117 -> 186
          118 -> 192
          119 -> 98
          120 -> 22
          121 -> 109
          122 -> 187
          123 -> 129
          124 -> 184
          125 -> 113
          126 -> 214
          127 -> 24
          128 -> 103
          129 -> 194
          130 -> 73
          131 -> 17
          132 -> 156
          133 -> 142
          134 -> 13
          135 -> 25
          136 -> 158
          137 -> 229
          138 -> 116
          139 -> 132
          140 -> 74
          141 -> 59
          142 -> 76
          143 -> 190
          144 -> 162
          145 -> 20
          146 -> 178
          147 -> 233
          148 -> 94
          149 -> 65
          150 -> 174
          151 -> 246
          152 -> 213
          153 -> 211
          154 -> 62
          155 -> 91
          156 -> 145
          157 -> 231
          158 -> 37
          159 -> 179
          160 -> 12
          161 -> 121
          162 -> 4
          163 -> 88
          164 -> 155
          165 -> 41
          166 -> 42
          167 -> 164
          168 -> 112
          169 -> 232
          170 -> 43
          171 -> 120
          172 -> 130
          173 -> 235
          174 -> 19
          175 -> 222
          176 -> 202
          177 -> 28
          178 -> 118
          179 -> 71
          180 -> 157
          181 -> 111
          182 -> 146
          183 -> 252
          184 -> 204
          185 -> 72
          186 -> 139
          187 -> 243
          188 -> 133
          189 -> 250
          190 -> 197
          191 -> 100
          192 -> 217
          193 -> 122
          194 -> 173
          195 -> 29
          196 -> 193
          197 -> 175
          198 -> 167
          199 -> 57
          200 -> 191
          201 -> 33
          202 -> 106
          203 -> 241
          204 -> 5
          205 -> 15
          206 -> 254
          207 -> 172
          208 -> 16
          209 -> 236
          210 -> 255
          211 -> 89
          212 -> 39
          213 -> 210
          214 -> 160
          215 -> 219
          216 -> 2
          217 -> 166
          218 -> 238
          219 -> 86
          220 -> 26
          221 -> 46
          222 -> 55
          223 -> 140
          224 -> 198
          225 -> 189
          226 -> 32
          227 -> 127
          228 -> 188
          229 -> 60
          230 -> 61
          231 -> 230
          232 -> 177
          233 -> 228
          234 -> 77
          235 -> 180
          236 -> 30
          237 -> 69
          238 -> 63
          239 -> 3
          240 -> 7
          241 -> 159
          242 -> 84
          243 -> 163
          244 -> 201
          245 -> 6
          246 -> 80
          247 -> 102
          248 -> 152
          249 -> 240
          250 -> 85
          251 -> 107
          252 -> 138
          253 -> 153
          254 -> 161
          else -> 58
        }
        // The low byte of seed xor key starts the key for even positions and the next byte starts
        // the key for odd positions. A negative difference wraps by 256; for example, a low byte
        // of 10 with an offset of 170 gives 10 - 170 + 256 = 96.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Each key is rotated right by 3 bits within a byte and then mixed with the decoded
            // character; for example, 0x01 rotates to 0x20. Every character therefore depends on
            // the ones before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  /**
   * Takes the next id from the shared counter and adds the component to model.localComponents
   * under that id for the given lifetime, then returns the id.
   */
  fun addLocalComponent(lifetime: Lifetime, localComponentModel: LxLocalComponent) : LxLocalComponentId {
    val newId = LxLocalComponentId(localComponentCounter++)

    model.localComponents.addUnique(lifetime, newId, localComponentModel)

    if (logger.isTraceEnabled) {
      val key = 69148104544241L.toInt()
      logger.trace(decryptString(-868863030 + -(-11051 and 0xFFFF), -868863030 + -(-6388 and 0xFFFF), key) + localComponentModel.javaClass.name +
                   decryptString(-868863030 + -(-11050 and 0xFFFF), -868994100 - -(-9013 and 0xFFFF), key) + newId +
                   decryptString(-868863030 + -(-11010 and 0xFFFF), -868994100 - -(-1274 and 0xFFFF), key) + this)
    }
    return newId
  }

  /**
   * The listener does nothing, so only the listener registration and its removal take effect.
   */
  private fun trackInputLocation() = trackFocusedComponentInWindow(window, lifetime) { }

  /**
   * On any property change of the keyboard focus manager, it reports the focus owner if that owner
   * lies inside window. When the lifetime ends, the listener is removed and null is reported.
   */
  private fun trackFocusedComponentInWindow(window: Window, lifetime: Lifetime, listener: Consumer<Component?>) {
    val keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    val propertyChangeListener = object : PropertyChangeListener {
      override fun propertyChange(evt: PropertyChangeEvent) {
        val focusOwner = keyboardFocusManager.focusOwner
        if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, window)) {
          listener.accept(focusOwner)
        }
      }
    }
    lifetime.bracketIfAlive({ keyboardFocusManager.addPropertyChangeListener(propertyChangeListener) },
                            { keyboardFocusManager.removePropertyChangeListener(propertyChangeListener)
                              listener.accept(null)
                            })
  }

  /**
   * Reports 0 while unbound.
   */
  fun drawOperationsCollected() = graphicsAdapter?.drawOperationsCollected() ?: 0

  fun clearDrawOperations() = graphicsAdapter?.clear()

  private fun createMockBuffer(): BufferedImage {
    return ImageUtil.createImage(getGraphicsConfiguration(), 1, 1, BufferedImage.TYPE_INT_RGB)
  }

  /**
   * Combines the class name, the bound status, luxId and the window's class name.
   */
  override fun toString(): String {
    val key = 110087345022501L.toInt()
    val status = if(isBound) decryptString(-1256699160 - 5062, -1256699160 - -8503, key)
                 else decryptString(-1256699160 - 5051, 1256699160 + 2255, key)
    return javaClass.simpleName + "" + status + decryptString(-1256699160 - 5052, -1256699160 - 4341, key) + luxId +
           decryptString(-1256699160 - 5049, -1256699160 - 4136, key) + window.javaClass.simpleName + ""
  }

}
