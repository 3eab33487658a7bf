/*
 * Checks that trackComponentNamedProperty hands the named client property's value to the callback
 * once at the start, and again on each change to that property, until the lifetime ends.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JPanel

class ComponentPropertiesTrackerUtilTest {
  private val session = ClientAppSessionImpl(ClientId("tracker"), ClientType.GUEST)

  /**
   * Returns the list the callback appends to, in call order.
   */
  private fun track(componentChangeTrack: Boolean, lifetime: LifetimeDefinition, component: JPanel): MutableList<Any?> {
    val seen = mutableListOf<Any?>()
    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(
      component, "state", TrackOptions(session, componentChangeTrack = componentChangeTrack), lifetime) { seen.add(it) }
    return seen
  }

  @Test
  fun `named property is handed over now and on each change while the lifetime lives`() {
    val component = JPanel().apply { putClientProperty("state", "error") }
    val lifetime = LifetimeDefinition()
    val seen = track(true, lifetime, component)
    component.putClientProperty("state", "warning")
    component.putClientProperty("other", "ignored")
    // Removing the property is reported as null. Changes to other keys, and any change after
    // terminate, are not reported.
    component.putClientProperty("state", null)
    lifetime.terminate()
    component.putClientProperty("state", "late")
    assertEquals(listOf("error", "warning", null), seen)
  }
}
