/*
 * A token that tells apart the UI raised by different intentions for a client.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction

/** Marks UI that appears while an intention runs for a client as shown by that intention. */
internal class IntentionActionFeelLuckyUiMarker private constructor(val actionText: String) {
  companion object {
    /**
     * Keeps only the action's text, read once when the token is made.
     */
    fun createToken(action: IntentionAction) = IntentionActionFeelLuckyUiMarker(action.text)
  }
}
