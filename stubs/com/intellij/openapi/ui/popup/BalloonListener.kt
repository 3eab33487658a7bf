// Stand-in for the host platform's BalloonListener: told on the application bus when a balloon shows.
package com.intellij.openapi.ui.popup

import com.intellij.util.messages.Topic

interface BalloonListener {
  fun balloonShown(balloon: Balloon)

  companion object {
    @JvmField val TOPIC = Topic(BalloonListener::class.java)
  }
}
