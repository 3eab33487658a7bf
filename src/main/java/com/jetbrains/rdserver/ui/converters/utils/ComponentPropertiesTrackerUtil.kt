/*
 * Pushes Swing state into converted controls once at conversion and again on each relevant change.
 * The listeners it attaches are removed by the lifetime. With componentChangeTrack off, only the
 * initial values are sent.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

/** Keeps converted controls in step with their Swing components while a lifetime lives. */
object ComponentPropertiesTrackerUtil {
  /**
   * Names of the properties whose change re-reads the defaults; visibility is followed through
   * shown and hidden events instead.
   */
  private val defaultProperties = setOf("enabled", "focusable", JComponent.TOOL_TIP_TEXT_KEY)

  /** Visibility, enabled state, focusability and tooltip, now and on every change when the component is tracked. */
  fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    control.initDefaultProperties(component)
    if (!trackOptions.componentChangeTrack) return
    // A change to any one of these re-sends all the default properties, not only the one that
    // changed.
    val propertyListener = PropertyChangeListener { if (it.propertyName in defaultProperties) control.initDefaultProperties(component) }
    val visibilityListener = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) = control.initDefaultProperties(component)
      override fun componentHidden(e: ComponentEvent) = control.initDefaultProperties(component)
    }
    lifetime.bracketIfAlive(
      { component.addPropertyChangeListener(propertyListener); component.addComponentListener(visibilityListener) },
      { component.removePropertyChangeListener(propertyListener); component.removeComponentListener(visibilityListener) }
    )
  }

  /** Hands [onChange] the client property [propertyName] now and, when the component is tracked, each new value. */
  fun trackComponentNamedProperty(component: JComponent, propertyName: String, trackOptions: TrackOptions, lifetime: Lifetime,
                                  onChange: (Any?) -> Unit) {
    // The current value is handed over first, so onChange gets a value even when the component is
    // never tracked. Later values come from the event's newValue, which may be null.
    onChange(component.getClientProperty(propertyName))
    if (!trackOptions.componentChangeTrack) return
    // Listening by name keeps changes to other properties out of onChange.
    val listener = PropertyChangeListener { onChange(it.newValue) }
    lifetime.bracketIfAlive(
      { component.addPropertyChangeListener(propertyName, listener) },
      { component.removePropertyChangeListener(propertyName, listener) }
    )
  }
}
