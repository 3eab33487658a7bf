/*
 * Dispatches a component to its converter by class, trying the list in order so that a subclass
 * converter wins over the catch-all for Component.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import java.awt.Component
import javax.swing.JComboBox

/** The converters, most specific first; each is created on first use. */
private val converters: List<Pair<Class<*>, Lazy<RdConverter<*>>>> = listOf(
  NewItemSimplePopupPanel::class.java to lazy { NewItemSimplePopupPanelConverter() },
  JComboBox::class.java to lazy { JComboBoxConverter<Any?>() },
  Component::class.java to lazy { BasicComponentConverter() },
)

/** Converts this component into the client's control with the first converter registered for its class. */
@Suppress("UNCHECKED_CAST")
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
  // first never throws, because every component is a Component and BasicComponentConverter matches
  // last. The cast holds because isInstance has just checked the pair's class.
  val converter = converters.first { it.first.isInstance(this) }.second.value as RdConverter<Component>
  return converter.convert(this, trackOptions, lifetime)
}
