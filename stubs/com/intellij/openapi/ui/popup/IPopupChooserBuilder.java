// Stand-in for the host platform's IPopupChooserBuilder: builds a popup to choose items from a list.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Consumer;

public interface IPopupChooserBuilder<T> {
  IPopupChooserBuilder<T> setTitle(String title);
  IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback);
  IPopupChooserBuilder<T> addListener(JBPopupListener listener);
  JBPopup createPopup();
}
