// Stand-in for the host platform's JBPopup: a popup that can be shown, cancelled and disposed.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import java.awt.Component;
import java.awt.Point;

public interface JBPopup extends Disposable {
  void showInScreenCoordinates(Component owner, Point point);
  void addListener(JBPopupListener listener);
  void setFinalRunnable(Runnable runnable);
  void cancel();
  boolean isVisible();
  boolean isDisposed();
}
