/*
 * Collects a client popup's options from its builder and from the popup, and getBeModel turns the
 * ones the client model takes into a BeAbstractPopup. What is sent: content, title, ad text,
 * position context, modality, cancel on click outside, movability, resizability and focusability.
 * Content providers adjust these settings and read the session from here. Calling getBeModel
 * before any setter runs gives the defaults below.
 */
package com.jetbrains.rdserver.ui.popup.settings;

import com.intellij.openapi.client.ClientAppSession;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.util.Processor;
import com.jetbrains.rd.ide.model.BeAbstractPopup;
import com.jetbrains.rd.ide.model.BePopupPositionContext;
import com.jetbrains.rd.util.lifetime.LifetimeDefinition;
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.awt.Component;
import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The options of a popup shown to a client, gathered from the popup and its builder; {@link #getBeModel} makes the
 * client's model of the popup from them.
 */
public final class BePopupSettings {
  private final ClientAppSession session;
  /**
   * Copy-on-write, so listeners can be added or removed while the list is being iterated without a
   * ConcurrentModificationException.
   */
  private final List<JBPopupListener> popupListeners = new CopyOnWriteArrayList<>();
  /**
   * One shared instance whose icons are always null.
   */
  private final TitleIcon titleIcon = new TitleIcon();
  /**
   * Null until a non-null title is set.
   */
  private Title title;
  private String adText;
  /**
   * Null unless setContext was called, in which case the model carries a null position context.
   */
  private BePopupPositionContext context;
  private Component owner;
  private Dimension size;
  private Dimension minimumSize;
  private JComponent footer;
  private Component leftToolbarComponent;
  private ActiveComponent rightToolbarComponent;
  private Processor<? super JBPopup> pinCallback;
  private Computable<Boolean> cancelCallback;
  private String dimensionServiceKey;
  private String speedSearchEmptyText;
  /**
   * Starts false; BeListPopupContentProvider sets it when the client chooses items.
   */
  private boolean ok;
  private boolean modal;
  /**
   * Focusable, cancel key, cancel on click outside and cancel on window deactivation start true;
   * every other flag starts false.
   */
  private boolean focusable = true;
  private boolean movable;
  private boolean resizable;
  private boolean useKeyForXYLocation;
  private boolean speedSearchAlwaysShown;
  private boolean cancelKeyEnabled = true;
  private boolean cancelOnClickOutside = true;
  private boolean cancelOnWindowDeactivation = true;
  private boolean cancelOnOtherWindowOpen;

  public BePopupSettings(ClientAppSession session) { this.session = session; }

  /** The client's model of [popup], showing what [contentProvider] makes of its content; it lives as long as [lifetime]. */
  public BeAbstractPopup getBeModel(LifetimeDefinition lifetime, BackendBeAbstractPopup popup, BePopupContentProvider contentProvider) {
    // The content is converted first, with this settings object, so the provider can read the
    // session and the content is bound to the popup's lifetime.
    BeAbstractPopup model = new BeAbstractPopup(contentProvider.createContentModel(this, lifetime), context,
                                                title == null ? null : title.getText(), adText, modal, cancelOnClickOutside, movable, resizable);
    // Focusability is a reactive property of the model, so it is set after construction rather
    // than passed in.
    model.getFocusable().set(focusable);
    return model;
  }

  public ClientAppSession getSession() { return session; }
  public List<JBPopupListener> getPopupListeners() { return popupListeners; }
  public Title getTitle() { return title; }
  /**
   * Null clears the title; any other text is wrapped in a new Title.
   */
  public void setTitle(String title) { this.title = title == null ? null : new Title(title); }
  public TitleIcon getTitleIcon() { return titleIcon; }
  public void setAdText(String adText) { this.adText = adText; }
  public BePopupPositionContext getContext() { return context; }
  public void setContext(BePopupPositionContext context) { this.context = context; }
  public Component getOwner() { return owner; }
  public void setOwner(Component owner) { this.owner = owner; }
  public Dimension getSize() { return size; }
  public void setSize(Dimension size) { this.size = size; }
  public void setMinimumSize(Dimension minimumSize) { this.minimumSize = minimumSize; }
  public boolean getOk() { return ok; }
  public void setOk(boolean ok) { this.ok = ok; }
  public boolean isModal() { return modal; }
  public void setModal(boolean modal) { this.modal = modal; }
  public boolean getFocusable() { return focusable; }
  /**
   * Requesting focus and being focusable are one flag here, so setRequestFocus(false) makes the
   * client popup unfocusable.
   */
  public void setRequestFocus(boolean requestFocus) { focusable = requestFocus; }
  public void setMovable(boolean movable) { this.movable = movable; }
  public void setResizable(boolean resizable) { this.resizable = resizable; }
  public boolean getCancelOnClickOutside() { return cancelOnClickOutside; }
  public void setCancelOnClickOutside(boolean cancelOnClickOutside) { this.cancelOnClickOutside = cancelOnClickOutside; }
  public boolean getCancelOnOtherWindowOpen() { return cancelOnOtherWindowOpen; }
  public void setCancelOnOtherWindowOpen(boolean cancelOnOtherWindowOpen) { this.cancelOnOtherWindowOpen = cancelOnOtherWindowOpen; }
  public void setCancelOnWindowDeactivation(boolean cancelOnWindowDeactivation) { this.cancelOnWindowDeactivation = cancelOnWindowDeactivation; }
  public void setCancelKeyEnabled(boolean cancelKeyEnabled) { this.cancelKeyEnabled = cancelKeyEnabled; }
  public void setCancelCallback(Computable<Boolean> cancelCallback) { this.cancelCallback = cancelCallback; }
  public void setPinCallback(Processor<? super JBPopup> pinCallback) { this.pinCallback = pinCallback; }
  public void setFooter(JComponent footer) { this.footer = footer; }
  public void setLeftToolbarComponent(Component component) { leftToolbarComponent = component; }
  public void setRightToolbarComponent(ActiveComponent component) { rightToolbarComponent = component; }
  public void setDimensionServiceKey(String key) { dimensionServiceKey = key; }
  public void setUseKeyForXYLocation(boolean use) { useKeyForXYLocation = use; }
  public void setSpeedSearchAlwaysShown(boolean shown) { speedSearchAlwaysShown = shown; }
  public void setSpeedSearchEmptyText(String text) { speedSearchEmptyText = text; }

  public static final class Title {
    private final String text;
    /**
     * Package-private, so a Title is only made through setTitle and never holds null text.
     */
    Title(String text) { this.text = text; }
    public String getText() { return text; }
  }

  /** The icons of the title: a client popup's title has none. */
  public static final class TitleIcon {
    public Icon getRegular() { return null; }
    public Icon getInactive() { return null; }
  }
}
