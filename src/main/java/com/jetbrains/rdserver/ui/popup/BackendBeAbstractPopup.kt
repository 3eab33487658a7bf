/*
 * Implements a popup that, unless it has a reflection handler, does not open a platform popup
 * window itself but collects its options in BePopupSettings and builds a BeAbstractPopup model for
 * the client session. The show entry points each choose a position context through trySetContext
 * and then call the internal show(owner), which builds the model, fires its loaded and resize
 * signals and, on remote sessions, registers it in the session's activePopups map. Removal from
 * that map ends the popup's lifetime, cancels it and runs the final runnable. dispose sets a CLOSE
 * result, cancels, and removes the entry on remote sessions. With a reflection handler most
 * overrides defer to AbstractPopup, and several setters also write to settings.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.CaptionPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.dsl.text
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * settings is mutable state shared by the setters below and read by getBeModel when the popup is
 * shown.
 */
open class BackendBeAbstractPopup(
  val settings: BePopupSettings,
  var popupContentProvider: BePopupContentProvider,
  private val reflectionHandler: BackendBePopupReflectionHandler? = null,
) : AbstractPopup() {
  /**
   * Set by show and cleared by dispose; isVisible also requires the model to be bound.
   */
  private var isShown = false
  private var isVisible = false
  /**
   * Guards dispose and removeFromActivePopups so a second call does nothing.
   */
  private var isDisposed = false
  /**
   * Null until show builds it, and reset to null when the entry is removed from activePopups.
   */
  private var popupModel: BeAbstractPopup? = null
  /**
   * Unique per instance within the process, starting at 1; it is the activePopups key and the
   * fallback data id for getPopupWindow.
   */
  private val popupId: Int = idCounter.incrementAndGet()

  init {
    // Runs before any setter, so the provider's adjustments can be overwritten by later calls such
    // as setCaption.
    popupContentProvider.modifySettings(settings)
  }

  // With a reflection handler the platform implementation is used as well
  private fun isOriginalWithReflection() = (reflectionHandler != null)

  /**
   * Listeners are kept in settings too, so the beforeShown notification in show reaches them.
   */
  override fun addListener(listener: JBPopupListener) {
    super.addListener(listener)
    settings.popupListeners.add(listener)
  }

  override fun setAdText(s: String, alignment: Int) {
    if (isOriginalWithReflection()) return super.setAdText(s, alignment)
    settings.setAdText(s)
  }

  /**
   * A TitlePanel is built only for a non-empty title; a null or empty title gives a bare
   * CaptionPanel.
   */
  override fun getTitle(): CaptionPanel =
    if (!isOriginalWithReflection()) {
      settings.title?.text
        ?.takeIf { it.isNotEmpty() }
        ?.let { TitlePanel(settings.titleIcon.regular, settings.titleIcon.inactive).apply { setText(it) } }
      ?: CaptionPanel()
    } else super.getTitle()

  /**
   * Unlike setAdText, settings is updated in both modes, so the model gets the caption even when
   * the platform popup is used too.
   */
  override fun setCaption(title: String) {
    if (isOriginalWithReflection()) super.setCaption(title)
    settings.setTitle(title)
  }

  override fun isModalContext(): Boolean =
    if (!isOriginalWithReflection()) {
      settings.isModal
    } else super.isModalContext()

  override fun setFinalRunnable(finalRunnable: Runnable?) {
    if (isOriginalWithReflection()) return super.setFinalRunnable(finalRunnable)
    popupContentProvider.setFinalRunnable(finalRunnable)
  }

  override fun setRequestFocus(requestFocus: Boolean) {
    if (isOriginalWithReflection()) super.setRequestFocus(requestFocus)
    settings.setRequestFocus(requestFocus)
  }

  override fun setMinimumSize(size: Dimension?) {
    if (isOriginalWithReflection()) super.setMinimumSize(size)
    settings.setMinimumSize(size)
  }

  override fun setSpeedSearchAlwaysShown() {
    if (isOriginalWithReflection()) super.setSpeedSearchAlwaysShown()
    settings.setSpeedSearchAlwaysShown(true)
  }

  override fun setSpeedSearchEmptyText(text: String?) {
    if (isOriginalWithReflection()) super.setSpeedSearchEmptyText(text)
    settings.setSpeedSearchEmptyText(text)
  }

  /**
   * Without a model it is false; otherwise it needs both the shown flag and a model that is still
   * bound.
   */
  override fun isVisible() =
    if (isOriginalWithReflection()) super.isVisible()
    else if (popupModel == null) false
    else isVisible && popupModel!!.isBound

  /**
   * Clicking outside wins: with cancelOnClickOutside the popup is never persistent; otherwise it
   * is persistent only when opening another window does not cancel it.
   */
  override fun isPersistent(): Boolean {
    return if (isOriginalWithReflection()) {
      super.isPersistent()
    } else if (settings.cancelOnClickOutside) {
      false
    } else !settings.cancelOnOtherWindowOpen

  }

  override fun showInCenterOf(aComponent: Component) {
    if (isOriginalWithReflection()) return super.showInCenterOf(aComponent)

    // A component with no id for this session cannot be an anchor on the client, so the platform
    // implementation is used instead.
    val componentId = ConverterStorage.getComponentId(aComponent, settings.session) ?: return super.showInCenterOf(aComponent)
    // Places the popup's top-left corner at the component's center.
    val point = BePopupRelativePoint(UIElementId(componentId.toString()), BeComponentAnchor.CENTER, BeComponentAnchor.TOP_LEFT)
    trySetContext(BePopupPositionComponentContext(point))
    show(aComponent)
  }

  override fun showUnderneathOf(aComponent: Component, useAlignment: Boolean) {
    if (isOriginalWithReflection()) return super.showUnderneathOf(aComponent)

    val componentId = ConverterStorage.getComponentId(aComponent, settings.session) ?: return super.showUnderneathOf(aComponent, useAlignment)
    // Places the popup's top-left corner at the component's bottom-left corner, so it opens just
    // below it.
    val point = BePopupRelativePoint(UIElementId(componentId.toString()), BeComponentAnchor.BOTTOM_LEFT, BeComponentAnchor.TOP_LEFT)
    trySetContext(BePopupPositionComponentContext(point))
    show(aComponent)
  }

  override fun show(point: RelativePoint) {
    if (isOriginalWithReflection()) return super.show(point)

    // The preferred size is used only if set explicitly; otherwise the current size is passed for
    // positioning.
    val size = content.takeIf { it.isPreferredSizeSet }?.preferredSize ?: content.size

    // If no context can be derived, any context set earlier stays in place.
    BeBackendContextProvider.getPointContext(settings.session, point, size)?.let { trySetContext(it) }
    show(point.component)
  }

  override fun showInBestPositionFor(dataContext: DataContext) {
    if (isOriginalWithReflection()) return super.showInBestPositionFor(dataContext)

    val component: Component? = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
    // For components under direct transfer the platform guesses a point, which then goes through
    // show(RelativePoint).
    if (component != null && component != content && component.isUnderDirectTransfer()) {
      val point: RelativePoint = JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)
      return show(point)
    }
    trySetContext(BePopupPositionDataContextContext())
    show(component)
  }

  override fun showInBestPositionFor(editor: Editor) {
    if (isOriginalWithReflection()) return super.showInBestPositionFor(editor)

    // An editor without a text control id makes this return without showing anything.
    val id: TextControlId = editor.textControlId ?: return
    // Without an anchor position stored on the editor, the popup is placed by a plain editor
    // context.
    val position = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
                   ?: run {
                     trySetContext(BePopupPositionEditorContext(id))
                     return show(editor.contentComponent)
                   }
    // The stored position is visual; BeEditorAnchor takes the logical line, column and
    // leansForward.
    val logicalPosition = editor.visualToLogicalPosition(position)

    val anchor = BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward)
    trySetContext(BePopupPositionEditorAnchorContext(anchor, id))
    show(editor.contentComponent)
  }

  override fun showInScreenCoordinates(owner: Component, point: Point) {
    if (isOriginalWithReflection()) return super.showInScreenCoordinates(owner, point)

    trySetContext(BePopupPositionScreenPointContext(point.x, point.y))
    show(owner)
  }

  override fun showInFocusCenter() {
    if (isOriginalWithReflection()) return super.showInFocusCenter()
    trySetContext(BePopupPositionFocusContext())

    // Uses the project of AbstractPopup; the result may be null, which the nullable show accepts.
    val component = WindowManager.getInstance().getFocusedComponent(project)

    show(component)
  }

  override fun showImpl(showOptions: PopupShowOptionsBuilder) {
    if (isOriginalWithReflection()) super.showImpl(showOptions)

    val impl = showOptions.build()

    // An owner without a component id falls back to its screen coordinates.
    val componentId = ConverterStorage.getComponentId(impl.owner, settings.session) ?: run {
      trySetContext(BePopupPositionScreenPointContext(impl.screenX, impl.screenY))
      return show(impl.owner)
    }

    // A missing owner anchor also falls back to screen coordinates, even though the owner has an
    // id.
    val point = BePopupRelativePoint(UIElementId(componentId.toString()), impl.ownerAnchor?.toBeComponentAnchor() ?: run {
      trySetContext(BePopupPositionScreenPointContext(impl.screenX, impl.screenY))
      return show(impl.owner)
    }, impl.popupAnchor.toBeComponentAnchor())
    trySetContext(BePopupPositionComponentContext(point))
    show(impl.owner)
  }

  override fun show(owner: Component) {
    // The cast selects the internal nullable overload rather than recursing.
    show(owner as Component?)
  }

  internal fun show(owner: Component?) {
    // Listeners are told before the model exists, so they can still change settings that
    // getBeModel reads.
    settings.popupListeners.forEach { it?.beforeShown(LightweightWindowEvent(this@BackendBeAbstractPopup)) }

    // On local sessions the lifetime ends when this popup is disposed; on remote sessions it ends
    // in the activePopups removal handler below.
    val lifetimeDefinition = Lifetime.Eternal.createNested()
    if (settings.session.isLocal) Disposer.register(this@BackendBeAbstractPopup) { lifetimeDefinition.terminate() }

    // Must come before getBeModel, which builds the model from settings.
    settings.owner = owner
    popupModel = settings.getBeModel(lifetimeDefinition, this@BackendBeAbstractPopup, popupContentProvider)

    content.putClientProperty("", true)

    // Captured once and used both for protocol pumping and for the removal handler, so both run
    // under the show-time modality.
    val modality = ModalityState.current()
    if (!settings.session.isLocal) {
      val session = settings.session
      val interactionModel = BackendPopupModelHost.getInstance(session).uiModel
      // Only a focusable popup on the controller gets a window wrapper, stored under the model so
      // getPopupWindow can find it; a CLOSE result then disposes that window, looked up by the
      // model's dataId or else popupId.
      if (settings.focusable && session.isController) {
        ConverterStorage.getInstance(session).storeComponent(
          BackendPopupWindow(ComponentUtil.getWindow(owner))
          , popupModel!!
          , lifetimeDefinition)

        popupModel!!.result.advise(lifetimeDefinition) {
          if (it == DialogResult.CLOSE) {
            val windowByDataId = getPopupWindow(popupModel!!.dataId.valueOrNull ?: popupId, session)
            windowByDataId?.dispose()
          }
        }
      }
      Logger.getInstance(BackendBeAbstractPopup::class.java).trace("" + popupId + "" + session.clientId)
      // Lets the model's protocol traffic be processed under the captured modality while the
      // lifetime lasts.
      PermittedModalityProtocolEntities.getInstance().setModalityForPumping(lifetimeDefinition, popupModel!!, modality)
      interactionModel.activePopups.put(popupId, popupModel!!)
      // Removing this id from activePopups, whether by the client or by removeFromActivePopups,
      // runs the teardown: copy settings.ok, drop the model, end the lifetime, cancel and run the
      // final runnable.
      interactionModel.activePopups.adviseRemoveItem(lifetimeDefinition, popupId, modality) {
        Logger.getInstance(BackendBeAbstractPopup::class.java).trace("" + popupId + "" + session.clientId)
        setOk(settings.ok)
        popupModel = null
        BackendFeelLuckyUiHelper.getInstance(session).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
          Logger.getInstance(BackendBeAbstractPopup::class.java).trace("" + session.clientId)
          lifetimeDefinition.terminate()
          cancel()
          popupContentProvider.getFinalRunnable()?.run()
        }
      }
    }

    // Only the controller runs the platform beforeShow step.
    if (settings.session.isController) beforeShow()
    if (isOriginalWithReflection()) {
      reflectionHandler?.reflectedPopupWasShown(this, popupModel!!)
    }

    // loaded comes before the first resize, which always uses the default size; a size set earlier
    // is only sent by a later setSize.
    popupModel!!.loaded.fire()
    popupModel!!.resize.fire(BeControlSizes.defaultSize)

    // Content has no real window, so it is marked as showing and given owner as foster parent.
    UIUtil.markAsShowing(content, true)
    UIUtil.setFosterParent(content, owner)

    ((SwingUtilities.getWindowAncestor(component) as? JWindow)?.rootPane)?.putClientProperty("", this@BackendBeAbstractPopup)
    // Flags are set last, so isVisible stays false while the steps above run.
    isShown = true
    isVisible = true
  }

  companion object {
    /**
     * Shared by all instances, so ids never repeat within the process.
     */
    private val idCounter = AtomicInteger()

    fun getPopupWindow(popupId: Int, session: ClientAppSession): Window? {
      // Null when nothing is stored under that data id or the stored component is not a Window.
      return ConverterStorage.getInstance(session).tryGetComponentByDataId(popupId) as? Window
    }
  }

  private fun Dimension.toBeControlSize(): BeControlSize = BeControlSizeCustom(this.width, this.height)

  /**
   * Without reflection the popup can always be shown, even again after cancel.
   */
  override fun canShow(): Boolean =
    if (!isOriginalWithReflection()) true
    else super.canShow()

  /**
   * Content comes from the provider's initial content, so show marks that component as showing.
   */
  override fun getContent(): JComponent =
    if (!isOriginalWithReflection()) popupContentProvider.initialContent
    else super.getContent()

  override fun showCenteredInCurrentWindow(project: Project) {
    if (isOriginalWithReflection()) super.showCenteredInCurrentWindow(project)
    // Positions against the project's active window, identified by its rd project id.
    trySetContext(BePopupPositionActiveWindowContext(project.rdProjectId))
    show(AbstractPopup.getCurrentWindow(project))
  }

  private fun trySetContext(popupContext: BePopupPositionContext) {
    // First context wins: later calls are ignored, so a context preset in settings is kept by
    // every show path.
    if (settings.context == null) settings.context = popupContext
  }

  /**
   * The new size reaches the client only for Lux providers and only once a model exists; a null
   * size fires the default size.
   */
  override fun setSize(size: Dimension) {
    if (isOriginalWithReflection()) super.setSize(size)
    settings.setSize(size)
    if (popupContentProvider !is BeLuxPopupContentProvider) return
    (popupModel ?: return).resize.fire(settings.size?.toBeControlSize() ?: BeControlSizes.defaultSize)
  }

  /**
   * Falls back from the size in settings to the platform size, then to the initial content's
   * preferred size.
   */
  override fun getSize(): Dimension = settings.size ?: super.getSize() ?: popupContentProvider.initialContent.preferredSize

  override fun cancel(e: InputEvent?) {
    // The result is CANCEL before the platform cancel runs; the dispatcher is only notified when
    // an application exists.
    popupModel?.result?.set(DialogResult.CANCEL)
    if (ApplicationManager.getApplication() != null) StackingPopupDispatcher.getInstance().onPopupHidden(this)
    super.cancel(e)
  }

  override fun pack(width: Boolean, height: Boolean) {
    if (isOriginalWithReflection()) super.pack(width, height)
    // The width and height flags are ignored; a model gets a default-size resize, and without one
    // nothing happens.
    popupModel?.resize?.fire(BeControlSizes.defaultSize) ?: return
  }

  /**
   * Hook for subclasses; the base class ignores it.
   */
  open fun setShowHints(show: Boolean) {
  }

  override fun dispose() {
    if (isDisposed) return

    // CLOSE is set before cancel, which then sets CANCEL on the same model.
    popupModel?.result?.set(DialogResult.CLOSE)
    cancel(null)
    UIUtil.markAsShowing(content, false)
    isShown = false
    isVisible = false

    val session = settings.session
    // Runs before isDisposed is set, since removeFromActivePopups returns early on a disposed
    // popup; removal triggers the handler registered in show.
    if (session.isRemote) removeFromActivePopups(session)
    isDisposed = true

    super.dispose()
  }

  private fun removeFromActivePopups(session: ClientAppSession) {
    if (isDisposed) return
    BackendPopupModelHost.getInstance(session).uiModel.activePopups.remove(popupId)
  }

  override fun isDisposed(): Boolean =
    if (isOriginalWithReflection()) super.isDisposed()
    else isDisposed

  /**
   * Without reflection the position is the origin; the client places the popup.
   */
  override fun getBestPositionFor(dataContext: DataContext): Point =
    if (!isOriginalWithReflection()) Point()
    else super.getBestPositionFor(dataContext)

  override fun removeListener(listener: JBPopupListener) {
    super.removeListener(listener)
    settings.popupListeners.remove(listener)
  }

  override fun isFocused(): Boolean =
    if (!isOriginalWithReflection()) false
    else super.isFocused()

  override fun moveToFitScreen() {
    // Screen fitting is left to the client unless the platform popup is in use.
    if (!isOriginalWithReflection()) return
    super.moveToFitScreen()
  }

  override fun isNativePopup(): Boolean =
    if (!isOriginalWithReflection()) false
    else super.isNativePopup()
}
