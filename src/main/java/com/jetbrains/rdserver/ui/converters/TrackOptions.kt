/*
 * Carries the session, the tracking flags and the model-change hooks down a tree of conversions.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession

/**
 * How a converted control follows its component: client changes back to Swing ([modelChangeTrack]),
 * Swing changes to the client ([componentChangeTrack]), and the context of the conversion.
 */
class TrackOptions(
  val session: ClientAppSession,
  val modelChangeTrack: Boolean = true,
  val componentChangeTrack: Boolean = true,
  val conversionContext: BeConversionContext = BeConversionContext.DEFAULT,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> Any?)? = null,
) {
  /**
   * Tracks in both directions and has no hooks.
   */
  constructor(session: ClientAppSession, context: BeConversionContext) : this(session, conversionContext = context)

  /**
   * Copies every option except the context, so a child converted inside a scroll pane or list
   * keeps its parent's tracking and hooks.
   */
  fun withContext(context: BeConversionContext) = TrackOptions(session, modelChangeTrack, componentChangeTrack, context,
                                                               beforeModelChange, afterModelChange, modelChangeComponentProvider)
}
