// Stand-in for the host platform's AbstractPopup: a popup's options, listeners and show/cancel life cycle. Every
// show method ends in showImpl, which has no native popup to open here.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.PopupAnchor;
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.awt.RelativePoint;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbstractPopup implements JBPopup {
  private final List<JBPopupListener> myListeners = new CopyOnWriteArrayList<>();
  private final CaptionPanel myCaption = new CaptionPanel();
  private Runnable myFinalRunnable;
  private Dimension mySize;
  private boolean myOk;
  private boolean myCanceled;
  private boolean myDisposed;

  public AbstractPopup() {}

  public void addListener(JBPopupListener listener) { myListeners.add(listener); }
  public void removeListener(JBPopupListener listener) { myListeners.remove(listener); }
  public void setAdText(String s, int alignment) {}
  public CaptionPanel getTitle() { return myCaption; }
  /**
   * The title is dropped here, while the platform's popup writes it into its title caption.
   */
  public void setCaption(String title) {}
  public boolean isModalContext() { return false; }
  public void setFinalRunnable(Runnable finalRunnable) { myFinalRunnable = finalRunnable; }
  public void setRequestFocus(boolean requestFocus) {}
  public void setMinimumSize(Dimension size) {}
  public void setSpeedSearchAlwaysShown() {}
  public void setSpeedSearchEmptyText(String text) {}
  /**
   * This is always false because showImpl opens nothing, while the platform reports whether the
   * popup is on screen.
   */
  public boolean isVisible() { return false; }
  public boolean isPersistent() { return false; }
  /**
   * Only disposal blocks showing here, while the platform's popup can be shown only before it has
   * been shown or disposed.
   */
  public boolean canShow() { return !myDisposed; }
  /**
   * This is always null here, so getComponent is null too, while the platform returns the popup's
   * content component.
   */
  public JComponent getContent() { return null; }
  public Component getComponent() { return getContent(); }
  public Project getProject() { return null; }
  public void setSize(Dimension size) { mySize = size; }
  public Dimension getSize() { return mySize; }
  public void pack(boolean width, boolean height) {}
  public boolean isFocused() { return false; }
  public void moveToFitScreen() {}
  public boolean isNativePopup() { return false; }
  public Point getBestPositionFor(DataContext dataContext) { return JBPopupFactory.getInstance().guessBestPopupLocation(dataContext).getScreenPoint(); }
  public void setOk(boolean ok) { myOk = ok; }
  public void beforeShow() {}

  public void showInScreenCoordinates(Component owner, Point point) { showImpl(new PopupShowOptionsBuilder(owner, point.x, point.y, null, PopupAnchor.TOP_LEFT)); }
  public void show(RelativePoint point) { showInScreenCoordinates(point.getComponent(), point.getScreenPoint()); }
  public void show(@NotNull Component owner) { showAt(owner, 0, 0, PopupAnchor.TOP_LEFT); }
  public void showUnderneathOf(Component owner) { showUnderneathOf(owner, true); }
  public void showUnderneathOf(Component owner, boolean useAlignment) { showAt(owner, 0, owner.getHeight(), PopupAnchor.BOTTOM_LEFT); }
  public void showInCenterOf(Component owner) { showAt(owner, owner.getWidth() / 2, owner.getHeight() / 2, PopupAnchor.CENTER); }
  public void showInBestPositionFor(DataContext dataContext) { show(JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)); }
  /**
   * This centres the popup on the editor's component, while the platform places it by the editor's
   * caret.
   */
  public void showInBestPositionFor(Editor editor) { showInCenterOf(editor.getContentComponent()); }
  public void showInFocusCenter() {
    Component focused = WindowManager.getInstance().getFocusedComponent(getProject());
    if (focused != null) showInCenterOf(focused);
  }
  public void showCenteredInCurrentWindow(Project project) {
    Window window = getCurrentWindow(project);
    if (window != null) showInCenterOf(window);
  }
  protected void showImpl(PopupShowOptionsBuilder showOptions) {}

  private void showAt(Component owner, int x, int y, PopupAnchor ownerAnchor) {
    Point point = new Point(x, y);
    SwingUtilities.convertPointToScreen(point, owner);
    showImpl(new PopupShowOptionsBuilder(owner, point.x, point.y, ownerAnchor, PopupAnchor.TOP_LEFT));
  }

  public static @Nullable Window getCurrentWindow(Project project) {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }

  /** Tells the listeners the popup closed, then disposes it (once). */
  public void cancel(InputEvent e) {
    if (myCanceled) return;
    myCanceled = true;
    for (JBPopupListener listener : myListeners) listener.onClosed(new LightweightWindowEvent(this, myOk));
    Disposer.INSTANCE.dispose(this);
  }
  public void cancel() { cancel(null); }

  public void dispose() {
    myDisposed = true;
    Runnable finalRunnable = myFinalRunnable;
    myFinalRunnable = null;
    if (finalRunnable != null) finalRunnable.run();
  }
  public boolean isDisposed() { return myDisposed; }
}
