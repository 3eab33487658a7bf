/*
 * One converter per Swing component kind; toBeModel picks the first registered converter whose
 * class matches.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

/** Turns a Swing component of type [C] into the client's control model. */
interface RdConverter<C : Component> {
  fun convert(component: C, trackOptions: TrackOptions, lifetime: Lifetime): BeControl
}
